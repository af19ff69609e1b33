package emds.epi.impl.adapter.orcinterlink;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;

/**
 * <p>
 * Validator of the OrcInterLink inbound channel.
 */
public class OrcInterLinkInboundValidator implements ChannelValidator
{

	@Override
	public void validateChannel( ProcessScenarioReader scenario, 
								Channel element,
								ValidationResult result) 
	{
		// no channel specific checks
	}

	/**
	 * null reference validation is always requested for this channel
	 */
	@Override
	public boolean needNullReferenceValidation(Channel element) 
	{
		return true;
	}

}
