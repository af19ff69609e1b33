/*
 * Swing editor for the parameter mode of the http-out channel, adding an HTTP method choice,
 * request and response message selectors, an optional input-parameter table and a de-serializer
 * setting to the base form. createComponents builds the widgets, layoutComponents places them,
 * readChannelState fills them from the HttpOutboundParameterConfig held in channel, and
 * writeChannelState copies them back. When writing, it also rebuilds the default operation's
 * service interface so that its MSG parameter reflects which messages are selected.
 */
package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.epi.impl.adapter.stream.SerializerConfigComponent;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.swing.JStringComboBox;
import emds.util.swing.ScenarioElementComboBox;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;

public class HttpOutboundAdapterParameterGui extends HttpOutboundGuiBase {


    private ScenarioElementComboBox<MessageType> responseMessage;
    private ScenarioElementComboBox<MessageType> requestMessage;

    private SerializerConfigComponent serializerConfigComponent;

    private JStringComboBox httpMethod;
    /**
     * Localized labels shown in the method combo box; readChannelState and writeChannelState map
     * them to and from the literal "GET" and "POST" stored in the config.
     */
    private final static String HTTP_POST = LocalizedStringRepository.get("description.ltpost-methodgt");
    private final static String HTTP_GET = LocalizedStringRepository.get("description.ltget-methodgt");

    private PropertiesPanelDescriptor propPanel;

    public HttpOutboundAdapterParameterGui() {
        super();
    }

    protected void layoutComponents() {
        super.layoutComponents();
        // Every field placed here is built in createComponents, so that method must have run first
        // or appendComponent receives null.
        appendComponent(LocalizedStringRepository.get("description.http-method"), httpMethod);

        this.appendSeparator(LocalizedStringRepository.get("description.request_settings"));
        this.appendComponent(LocalizedStringRepository.get("description.request_message"), requestMessage);
        this.appendComponent(LocalizedStringRepository.get("description.optional_parameters"), propPanel.getPanelComponent());

        this.appendSeparator(LocalizedStringRepository.get("description.response_settings"));
        this.appendComponent(LocalizedStringRepository.get("description.response_message"), responseMessage);
        this.appendComponent(LocalizedStringRepository.get("description.de-serializer"), serializerConfigComponent);

    }

    protected void createComponents() {
        super.createComponents();


        // Property table limited to input parameters; writeChannelState stores its rows as the
        // channel parameters and also merges them into the service interface.
        propPanel = new PropertiesPanelDescriptor(null, null, new UsagePattern[]{UsagePattern.INPUT}, true);
        responseMessage = new ScenarioElementComboBox<MessageType>(MessageType.class);
        requestMessage = new ScenarioElementComboBox<MessageType>(MessageType.class);
        serializerConfigComponent = new SerializerConfigComponent(false, SerializerMode.INGOING, null);
        httpMethod = new JStringComboBox(new String[]{HTTP_GET, HTTP_POST});
    }


    @Override
    protected void readChannelState(boolean onInit) {
        super.readChannelState(onInit);

        HttpOutboundParameterConfig config = (HttpOutboundParameterConfig) channel;

        requestMessage.initialize(scenario, LocalizedStringRepository.get("description.no_request_message"));
        requestMessage.selectByReference(config.getRequestMessage());

        responseMessage.initialize(scenario, LocalizedStringRepository.get("description.no_result_message"));
        responseMessage.selectByReference(config.getResponseMessage());

        // A missing method defaults to GET; any stored value other than exactly "GET", such as
        // "get" or "PUT", is shown as POST.
        String method = config.getMethod() != null ? config.getMethod() : "GET";
        httpMethod.setSelectedItem(method.equals("GET") ? HTTP_GET : HTTP_POST);

        propPanel.setProperties(config.getParameters());

        serializerConfigComponent.initialize(scenario);
        serializerConfigComponent.setConfig(config.getSerializationConfig());

    }


    /**
     * Builds the parameter list for the service interface: the table's parameters minus any named
     * MSG, plus one MSG message parameter whose direction follows the selected messages. For
     * example, with both request and response set MSG is IN_OUT, with only a request it is INPUT,
     * with only a response it is OUTPUT, and with neither it is left out. A null list therefore
     * yields either just the MSG entry or an empty list.
     */
    private List<Parameter> adjustServiceInterface(List<Parameter> params) {

        List<Parameter> copy = new ArrayList<Parameter>();
        if (params != null) {
            for (Parameter param : params) {
                // remove MSG-Parameter from inherited interface
                if (!param.getName().equals("MSG"))
                    copy.add(param);
            }
        }

        Parameter paramMsg = new Parameter("MSG",
                PropertyTypes.MESSAGE,
                UsagePattern.LOCAL);
        if (requestMessage.getSelectedReference() != null && responseMessage.getSelectedReference() != null) {
            paramMsg.setUsagePattern(UsagePattern.IN_OUT);
            copy.add(paramMsg);
        } else if (requestMessage.getSelectedReference() != null) {
            paramMsg.setUsagePattern(UsagePattern.INPUT);
            copy.add(paramMsg);
        } else if (responseMessage.getSelectedReference() != null) {
            paramMsg.setUsagePattern(UsagePattern.OUTPUT);
            copy.add(paramMsg);
        }
        return copy;

    }

    @Override
    protected void writeChannelState() throws EpiBaseException {
        super.writeChannelState();
        HttpOutboundParameterConfig config = (HttpOutboundParameterConfig) channel;
        config.setResponseMessage(responseMessage.getSelectedReference());
        config.setRequestMessage(requestMessage.getSelectedReference());
        // Compares by reference with the HTTP_GET label instance held by the combo box; every
        // other selection writes POST.
        config.setMethod(httpMethod.getSelectedItem() == HTTP_GET ? "GET" : "POST");
        config.setSerializationConfig(serializerConfigComponent.getConfig());

        // The interface is prepared from the adjusted list before adjustInterface and
        // setParameters run, while the stored parameters are the unadjusted table contents.
        ServiceInterfaceUtil serviceHelper = new ServiceInterfaceUtil(scenario);
        serviceHelper.prepareInterface(config.getDefaultOperation(), adjustServiceInterface(propPanel.getProperties()));
        config.adjustInterface(scenario);
        config.setParameters(propPanel.getProperties());
    }
}
