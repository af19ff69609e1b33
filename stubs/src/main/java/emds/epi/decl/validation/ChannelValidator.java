/* Stand-in for the integration server's channel validator interface (host API, not part of the adapters):
 * one implementation per channel type checks a channel configuration. */
package emds.epi.decl.validation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;

/**
 * Checks a channel configuration.
 */
public interface ChannelValidator {

	/**
	 * Validates the channel and adds a protocol entry for every error found. Only the configuration
	 * itself is inspected, not the context it is used in.
	 */
	void validateChannel(ProcessScenarioReader scenario, Channel element, ValidationResult result);

	/**
	 * @return true when the host shall also check that the channel's references resolve
	 */
	boolean needNullReferenceValidation(Channel element);
}
