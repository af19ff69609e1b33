package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

/**
 * Configuration of the HTTP parameter inbound channel: the request parameters (form fields and
 * files) are turned into a message of the request message type; with a response message type the
 * call is synchronous and the process result is sent back.
 */
public class HttpAdapterParameterConfig extends HttpAdapterConfigBase {

	private static final long serialVersionUID = 1L;

	/**
	 * message type the parameters are mapped to (its elements are the parameter names)
	 */
	private Reference<MessageType> requestMessage;

	/**
	 * message type of the response; null for an asynchronous channel
	 */
	private Reference<MessageType> responseMessage;

	/**
	 * serializer of the response; null for the standard behaviour (xml or binary)
	 */
	private MessageSerializationConfig outboundSerializer;

	/**
	 * map the parameters in the standard format (one element per parameter below the root)
	 */
	private boolean wantStandardFormat = true;

	public HttpAdapterParameterConfig(String processScenarioID, long ID) {
		super(processScenarioID, ID);
	}

	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		if (requestMessage != null) {
			referenceList.add(requestMessage);
		}
		if (responseMessage != null) {
			referenceList.add(responseMessage);
		}
		if (outboundSerializer != null) {
			outboundSerializer.getReferenceElements(scenario, referenceList);
		}
	}

	/**
	 * Copying is supported, using copyState below.
	 */
	@Override
	public boolean supportsCopy() {
		return true;
	}

	@Override
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		HttpAdapterParameterConfig targetConfig = (HttpAdapterParameterConfig) target;
		super.copyState(scenario, targetConfig);
		// message type references are shared, the serializer config is cloned
		targetConfig.requestMessage = requestMessage;
		targetConfig.responseMessage = responseMessage;
		targetConfig.outboundSerializer = outboundSerializer != null ? outboundSerializer.clone() : null;
		targetConfig.wantStandardFormat = wantStandardFormat;
	}

	public Reference<MessageType> getRequestMessage() {
		return requestMessage;
	}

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

	public boolean isWantStandardFormat() {
		return wantStandardFormat;
	}

	public void setWantStandardFormat(boolean wantStandardFormat) {
		this.wantStandardFormat = wantStandardFormat;
	}
}
