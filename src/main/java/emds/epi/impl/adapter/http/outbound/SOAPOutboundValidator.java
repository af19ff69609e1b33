/*
 * Validates a SOAP outbound channel with only the shared HTTP checks and adds no SOAP-specific
 * rules; needNullReferenceValidation returns true for every channel.
 */
package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;

public class SOAPOutboundValidator  extends HttpBaseValidator implements ChannelValidator
{
	public void validateChannel(ProcessScenarioReader reader, Channel element,ValidationResult result) 
	{
		super.validateChannel(reader, element, result);
	}

	public boolean needNullReferenceValidation(Channel element) 
	{
		return true;
	}

}
