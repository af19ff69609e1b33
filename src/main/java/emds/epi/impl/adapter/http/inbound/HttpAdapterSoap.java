/*
 * Configuration of a SOAP inbound channel that adds optional request and response message
 * references to the inherited HTTP settings. When set, the references join the scenario's
 * reference list, and they are carried over when a channel is copied. A new channel gets a default
 * request-response interface with an ATTACHMENTS parameter.
 */
package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;

public class HttpAdapterSoap extends HttpAdapterConfigBase {

    Reference<MessageType> requestMessage;

    Reference<MessageType> responseMessage;

    public HttpAdapterSoap(String processScenarioID, long ID) {
        super(processScenarioID, ID);
    }

    @Override
    public void getReferenceElements( ProcessScenarioReader scenario, List<Reference<?>> referenceList ) {
        super.getReferenceElements(scenario, referenceList);
        // Null references are skipped, so an unset message adds nothing to the list.
        if (requestMessage != null) {
            referenceList.add(requestMessage);
        }
        if (responseMessage != null) {
            referenceList.add(responseMessage);
        }
    }

    /**
     * Creates the default request/response service interface with a SOAP attachments parameter.
     *
     * @throws EpiBaseException
     */
    @Override
    public void onCreation(ProcessScenario scenario) throws EpiBaseException {
        ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
        List<Parameter> param = new ArrayList<Parameter>();
        // ATTACHMENTS is an in-out message list, the same variable name the SOAP adapter uses for
        // attachments.
        param.add(new Parameter("ATTACHMENTS", PropertyTypes.MESSAGELIST, Parameter.UsagePattern.IN_OUT, false, "SOAP Attachments"));
        interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST_RESPONSE, "DEFAULT_INTERFACE", true,
                param);
    }

    /**
     * Always true, so channels of this type may be copied through copyState.
     */
    public boolean supportsCopy() {
        return true;
    }

    @Override
    public void copyState( ProcessScenario scenario, Channel target ) throws EpiBaseException {
        // The target must be an HttpAdapterSoap, or the cast throws ClassCastException. The
        // references are assigned rather than duplicated, so source and target share the same
        // Reference objects.
        HttpAdapterSoap targetConfig = (HttpAdapterSoap) target;
        super.copyState(scenario, targetConfig);
        targetConfig.responseMessage = responseMessage;
        targetConfig.requestMessage = requestMessage;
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
}
