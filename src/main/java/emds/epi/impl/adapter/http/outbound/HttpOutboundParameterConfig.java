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

/**
 * Configuration for HTTP outbound channels that send named parameters or the children of a message
 * as request parameters.
 */
public class HttpOutboundParameterConfig extends HttpOutboundConfig {
    /**
     * Declaration of the Parameters for interface mapping
     */
    private List<Parameter> parameters;

    /**
     * Message type that shall be used for message-based interfaces
     */
    private Reference<MessageType> requestMessage;

    /**
     * Flag, wether shall be a message-based interface
     */
    private boolean messageBasedInterface;

    /**
     * Message name that shall be used as root element in the serialization
     */
    private String messageName;

    /**
     * Serializationconfiguration
     */
    private MessageSerializationConfig serializationConfig;

    /**
     * Constructor
     * 
     * @param processScenarioID
     * @param ID
     */
    public HttpOutboundParameterConfig(String processScenarioID, long ID) {
        super(processScenarioID, ID);
    }

    /**
     * Add the Items to the List
     */
    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        // The parent's references come first; a null request message or serialization config adds
        // nothing.
        super.getReferenceElements(scenario, referenceList);
        if (this.requestMessage != null) {
            referenceList.add(this.requestMessage);
        }
        if (this.serializationConfig != null) {
            this.serializationConfig.getReferenceElements(scenario, referenceList);
        }
    }

    public boolean supportsCopy() {
        return true;
    }

    @Override
    public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
        // The target must be an HttpOutboundParameterConfig, or the cast throws.
        HttpOutboundParameterConfig targetConfig = (HttpOutboundParameterConfig) target;
        super.copyState(scenario, targetConfig);
        // The parameter list is cloned, while the request message reference is shared with the
        // source.
        targetConfig.parameters = TypeHelper.cloneParameterList(parameters);
        targetConfig.requestMessage = this.requestMessage;
        targetConfig.messageBasedInterface = this.messageBasedInterface;
        // When the source has no serialization config, the target keeps the one it already has.
        if (this.serializationConfig != null) {
            targetConfig.serializationConfig = serializationConfig.clone();
        }
    }

    /**
     * @return the parameters
     */
    public List<Parameter> getParameters() {
        return parameters;
    }

    /**
     * @param parameters
     *            the parameters to set
     */
    public void setParameters(List<Parameter> parameters) {
        // The list is stored as given, so later changes by the caller show up here.
        this.parameters = parameters;
    }

    /**
     * @return the requestMessage
     */
    public Reference<MessageType> getRequestMessage() {
        return requestMessage;
    }

    /**
     * @param requestMessage
     *            the requestMessage to set
     * @throws EpiBaseException
     */
    public void setRequestMessage(Reference<MessageType> requestMessage) throws EpiBaseException {
        this.requestMessage = requestMessage;
    }

    /**
     * @return the messageBasedInterface
     */
    public boolean isMessageBasedInterface() {
        return messageBasedInterface;
    }

    /**
     * @param messageBasedInterface
     *            the messageBasedInterface to set
     */
    public void setMessageBasedInterface(boolean messageBasedInterface) {
        this.messageBasedInterface = messageBasedInterface;
    }

    /**
     * @return the serializationConfig
     */
    public MessageSerializationConfig getSerializationConfig() {
        return serializationConfig;
    }

    /**
     * @param serializationConfig
     *            the serializationConfig to set
     */
    public void setSerializationConfig(MessageSerializationConfig serializationConfig) {
        this.serializationConfig = serializationConfig;
    }

}
