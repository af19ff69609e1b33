/* Stand-in for the integration server's validation helpers (host API, not part of the adapters): the checks
 * the validators use, plus the host's run of a validator with the reference check. */
package emds.epi.impl.validation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Each check adds one ERROR entry for the channel (its reference and name, and the message) when it
 * fails.
 */
public class ValidationHelper {

	/** element types whose references the scenario itself resolves */
	private static final Class<?>[] SCENARIO_TYPES = { Channel.class, MessageType.class, ServiceInterface.class,
			Role.class, Credential.class };

	private ValidationHelper() {
	}

	/**
	 * Reports when the value is null or empty.
	 */
	public static void checkNullString(Channel channel, String value, String message, ValidationResult result) {
		if (value == null || value.length() == 0) {
			addResult(channel, message, result);
		}
	}

	/**
	 * Reports when the value is null.
	 */
	public static void checkNullObject(Channel channel, Object value, String message, ValidationResult result) {
		if (value == null) {
			addResult(channel, message, result);
		}
	}

	/**
	 * Reports when the condition is false.
	 */
	public static void checkBooleanVal(Channel channel, boolean ok, String message, ValidationResult result) {
		if (!ok) {
			addResult(channel, message, result);
		}
	}

	/**
	 * Reports unconditionally.
	 */
	public static void addResult(Channel channel, String message, ValidationResult result) {
		result.addResult(ValidationType.ERROR, channel.getReference(), null, channel.getName(), message);
	}

	/**
	 * The host's validation of a channel: runs the validator and, when it asks for it, reports every
	 * non-null reference of the channel to a scenario element (channel, message type, service
	 * interface, role, credential) that the scenario cannot load. Null entries are skipped (unset
	 * optional references); references to other kinds of elements (e.g. landscape entries) are not
	 * checked here.
	 *
	 * @return the protocol
	 */
	public static ValidationResult validate(ChannelValidator validator, ProcessScenarioReader scenario, Channel channel) {
		ValidationResult result = new ValidationResult();
		validator.validateChannel(scenario, channel, result);
		if (validator.needNullReferenceValidation(channel)) {
			List<Reference<?>> refs = new ArrayList<>();
			channel.getReferenceElements(scenario, refs);
			for (Reference<?> ref : refs) {
				if (ref != null && isScenarioType(ref.getTypeName()) && scenario.load(ref) == null) {
					result.addResult(ValidationType.ERROR, channel.getReference(), ref, channel.getName(),
							"Referenced " + ref.getTypeName() + " not found: " + ref);
				}
			}
		}
		return result;
	}

	private static boolean isScenarioType(String typeName) {
		for (Class<?> type : SCENARIO_TYPES) {
			if (type.getSimpleName().equals(typeName)) {
				return true;
			}
		}
		return false;
	}
}
