/*
 * Extends the HTTP channel settings with request and response message types, inbound and outbound
 * serializer configs and a list of inbound stream steps, which HttpAdapterGeneralPost.init turns
 * into its reading chain and writer. The reference methods add these to the scenario's reference
 * lists after the base-class entries, and copyState copies them onto another config of this type.
 * supportsCopy returns true, marking the type as copyable.
 */
package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.StreamChannel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.util.StreamStepHelper;

import java.util.List;

/**
 * Configuration for HttpAdapter for post requests in general.
 *
 */
public class HttpAdapterGeneralPostConfig extends HttpAdapterConfigBase {

	/**
	 * message type of message to transform
	 */
	private Reference<MessageType> requestMessage;
		
	/**
	 * response message type if
	 * client sent POST and expect appropriate message as response
	 */
	private Reference<MessageType> responseMessage;
		
	/**
	 * Serializer for outgoing messages
	 */
	private MessageSerializationConfig outboundSerializer;
	
	/**
	 * Serializer for incoming messages
	 */
	private MessageSerializationConfig inboundSerializer;
	
	/**
	 * Steps to apply to inbound direction
	 */
	private List<StreamStepConfig> inboundStreamSteps;
		
	public HttpAdapterGeneralPostConfig(String processScenarioID, long ID) {
		super(processScenarioID, ID);
	}
	
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario,List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		// Each optional element is added only when set; serializer configs contribute their own
		// references rather than themselves.
		if (requestMessage!=null) {
			referenceList.add(requestMessage);
		}
		if (responseMessage!=null) {
			referenceList.add(responseMessage);
		}
		
		if (outboundSerializer!=null) {
			outboundSerializer.getReferenceElements(scenario, referenceList);
		}
		if (inboundSerializer!=null) {
			inboundSerializer.getReferenceElements(scenario, referenceList);
		}
		
		// Step references are collected by StreamStepHelper, which receives the list even when it
		// is null.
		StreamStepHelper.getReferenceElements(scenario, inboundStreamSteps, referenceList);
	}
	
	@Override
	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
		super.getNamedReferences(scenario, referenceList);		
		// Base named references (the role set) come first, followed by those of the stream steps.
		StreamStepHelper.getNamedReferences(scenario, inboundStreamSteps, referenceList);
	}
	
	public boolean supportsCopy() {
		return true;
	}
	
	@Override
	public void copyState(ProcessScenario scenario, Channel target)
			throws EpiBaseException {
		// target must be an HttpAdapterGeneralPostConfig or the cast throws ClassCastException;
		// the base state is copied before the fields of this type.
		HttpAdapterGeneralPostConfig targetConfig = (HttpAdapterGeneralPostConfig)target;
		super.copyState(scenario, targetConfig);
		// Message type references are shared with the target, not duplicated.
		targetConfig.requestMessage = requestMessage;
		targetConfig.responseMessage = responseMessage;
		
		// Serializer configs are cloned so the target can change them on its own; a null source
		// leaves the target's serializer as it was.
		if (outboundSerializer!=null) {
			targetConfig.outboundSerializer = outboundSerializer.clone();
		}
		
		if (inboundSerializer!=null) {
			targetConfig.inboundSerializer = inboundSerializer.clone();
		}
		
		// Unlike the serializers, the step list is always assigned, so whatever
		// copyStreamStepConfig returns for a null list replaces the target's list.
		targetConfig.inboundStreamSteps = StreamChannel.copyStreamStepConfig(inboundStreamSteps);
	}

	public Reference<MessageType> getRequestMessage() {
		return requestMessage;
	}

	/**
	 * Stored as given; this body itself raises no EpiBaseException.
	 */
	public void setRequestMessage(Reference<MessageType> requestMessage) throws EpiBaseException {		
		this.requestMessage = requestMessage;
	}

	public Reference<MessageType> getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(Reference<MessageType> responseMessage) throws EpiBaseException {
		this.responseMessage = responseMessage;	
	}

	public MessageSerializationConfig getOutboundSerializer() {
		return outboundSerializer;
	}

	public void setOutboundSerializer(MessageSerializationConfig outboundSerializer) {
		this.outboundSerializer = outboundSerializer;
	}

	public MessageSerializationConfig getInboundSerializer() {
		return inboundSerializer;
	}

	public void setInboundSerializer(MessageSerializationConfig inboundSerializer) {
		this.inboundSerializer = inboundSerializer;
	}

	public List<StreamStepConfig> getInboundStreamSteps() {
		return inboundStreamSteps;
	}

	public void setInboundStreamSteps(List<StreamStepConfig> inboundStreamSteps) {
		this.inboundStreamSteps = inboundStreamSteps;
	}

}
