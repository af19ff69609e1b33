/*
 * Holds the configuration of an HTTP POST outbound channel: a request message type reference,
 * header parameters, and three serializer configs for the request body, the response and error
 * responses. The GUI fills these fields through the setters and the validator checks them.
 * getReferenceElements reports the scenario elements the channel refers to, and copyState
 * duplicates the channel into another PostOutboundChannel.
 */
package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.List;

public class PostOutboundChannel  extends HttpOutboundConfig
{    
	/**
	 * Config for the outgoing request body; the validator reports a missing one before any other
	 * POST-specific check.
	 */
	private MessageSerializationConfig outboundSerializer;

	private MessageSerializationConfig inboundSerializer;

	/**
	 * Reads error responses; the validator requires it whatever else is configured.
	 */
	private MessageSerializationConfig errorSerializer;

	/**
	 * Header parameters edited in the GUI, stored without the MSG parameter that the GUI adds only
	 * to the service interface.
	 */
	private List<Parameter> parameters;
	private Reference<MessageType> requestMessage;

	public PostOutboundChannel(String processScenarioID, long ID) 
	{
		super(processScenarioID, ID);
		// The method is fixed here at construction, and the GUI sets it to POST again on every
		// save.
		setMethod("POST");
	}

	public void getReferenceElements(ProcessScenarioReader reader, List<Reference<?>> refList) 
	{
		// Base references come first, then the request message type, then references held by the
		// inbound, outbound and error serializer configs. Null members add nothing.
		super.getReferenceElements(reader, refList);
		if (requestMessage!=null)
			refList.add(requestMessage);

		if (inboundSerializer!=null)
			inboundSerializer.getReferenceElements(reader, refList);

		if (outboundSerializer!=null)
			outboundSerializer.getReferenceElements(reader, refList);

		if (errorSerializer!=null)
			errorSerializer.getReferenceElements(reader, refList);

	}

	public boolean supportsCopy() 
	{
		return true;
	}

	public void copyState(ProcessScenario reader, Channel newconfig) throws EpiBaseException
	{
		// The cast throws ClassCastException for any other channel type, so copies only go between
		// PostOutboundChannel instances.
		PostOutboundChannel newElement=(PostOutboundChannel)newconfig;
		super.copyState(reader, newElement);

		if (outboundSerializer!=null)
			newElement.outboundSerializer=outboundSerializer.clone();

		if (inboundSerializer!=null)
			newElement.inboundSerializer=inboundSerializer.clone();

		if (errorSerializer!=null)
			newElement.errorSerializer=errorSerializer.clone();

		// The serializers and parameters are cloned, but the request message Reference object
		// itself is assigned, so both channels share it.
		newElement.parameters=TypeHelper.cloneParameterList(parameters); 
		newElement.requestMessage=requestMessage;
	}


	public MessageSerializationConfig getOutboundSerializer()
	{
		return outboundSerializer;
	}


	public void setOutboundSerializer(MessageSerializationConfig outboundSerializer) 
	{
		this.outboundSerializer = outboundSerializer;
	}


	public MessageSerializationConfig getInboundSerializer()
	{
		return inboundSerializer;
	}


	public void setInboundSerializer(MessageSerializationConfig inboundSerializer) 
	{
		this.inboundSerializer = inboundSerializer;
	}


	public Reference<MessageType> getRequestMessage() 
	{
		return requestMessage;
	}


	public void setRequestMessage(Reference<MessageType> requestMessage) 
	{
		this.requestMessage = requestMessage;
	}

	public MessageSerializationConfig getErrorSerializer() 
	{
		return errorSerializer;
	}

	public void setErrorSerializer(MessageSerializationConfig errorSerializer) 
	{
		this.errorSerializer = errorSerializer;
	}

	public List<Parameter> getParameters() 
	{
		return parameters;
	}

	public void setParameters(List<Parameter> parameters) 
	{
		this.parameters = parameters;
	}

}
