/*
 * Checks a POST outbound channel after the shared HTTP checks. An outbound serializer must exist
 * and, unless its type is "out.binary", so must a request message. A response message requires an
 * inbound serializer, and an error serializer is required in every case.
 */
package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;

public class PostOutboundValidator extends HttpBaseValidator implements ChannelValidator
{

	public void validateChannel(ProcessScenarioReader reader, Channel element,ValidationResult result) 
	{
		super.validateChannel(reader, element, result);
		
		PostOutboundChannel config=(PostOutboundChannel)element;
		
		MessageSerializationConfig serializer=config.getOutboundSerializer();
		
		// Without an outbound serializer only the missing serializer is reported, and the request message check
		// is skipped.
		if (serializer==null)
		{
			ValidationHelper.addResult(element, "Serializer not specified", result);
		}
		else
		{
			String type=serializer.getSerializerTypeName();
			// a binary serializer needs no request message type
			if (!"out.binary".equals(type))
			{
				ValidationHelper.checkNullObject(element, config.getRequestMessage(), "Request message not specified", result);
			}
		}

		
		// A channel without a response message may omit the de-serializer.
		if (config.getResponseMessage()!=null)
		{
			ValidationHelper.checkNullObject(element, config.getInboundSerializer(), "De-Serializer not specified", result);
		}
		
		ValidationHelper.checkNullObject(element, config.getErrorSerializer(), "Error-Serializer not specified", result);
	}

	/**
	 * Returns true for every channel, whatever its content.
	 */
	public boolean needNullReferenceValidation(Channel element) 
	{
		return true;
	}

}
