/*
 * Swing editor for the generic HTTP outbound channel, placed below the inherited base settings.
 * createComponents builds the widgets and wires listeners that switch dependent fields on and off,
 * layoutComponents arranges them into five tabs, readChannelState copies the
 * HttpOutboundGeneralChannel into the widgets, and writeChannelState copies them back. Every later
 * method uses the fields that createComponents assigns. After writing the channel,
 * writeChannelState rebuilds the default operation's service interface from the current widget
 * values, using adjustServiceInterface.
 */
package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.epi.impl.adapter.stream.SerializerConfigComponent2;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.swing.JFormPane;
import emds.util.swing.JStringComboBox;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * This class implements the editor GUI of the generic http outbound channel.
 *
 */
public class HttpOutboundGeneralGui extends HttpOutboundGuiBase {
    
    
    
    /** the panel for header definition */
    private PropertiesPanelDescriptor headerProperties;
    
    /** the panel for query parameter definition */
    private PropertiesPanelDescriptor queryParameters;

    
    
    /** the request serialization component */
    private SerializerConfigComponent2 requestSerializer;
    
    /** the response deserialization component */
    private SerializerConfigComponent2 responseSerializer;
    
    
    /** the base panel */
    private JFormPane basePane;
    
    /** the query panel */
    private JFormPane queryPane;
    
    /** the request panel */
    private JFormPane requestPane;
    
    /** the response panel */
    private JFormPane responsePane;
       
    /** the error handling panel */
    private JFormPane errorPane;
    
    /** combo box for the http method */
    private JStringComboBox cbHttpMethod;
    
    /** combobox for serialization enabled */
    private JStringComboBox cbRequestEnabled;
    
    /** combobox for serialization enabled */
    private JStringComboBox cbResponseEnabled;
    
    /** combobox for indicating the response handling in error mode */
    private JStringComboBox cbErrorMode;
    
    /** user optional method input */
    private JTextField userDefinedMethod;
    
    /** optional content-type field */
    private JTextField contentType;
    
    /** success code list */
    private JTextField successStatus;
    
    /** the tabbed pane holding the base, query, request, response and error panes */
    private JTabbedPane tabbedPane;

    /** the error response deserialization component */
    private SerializerConfigComponent2 errorSerializer;    
    
    /** client error code list */
    private JTextField errorStatus;

    /** http method user defined */
    final static String METH_USER_DEFINED = LocalizedStringRepository.get("description.ltuser_definedgt");

    /** http method get */
    final static String METH_GET = "GET";
    
    /** http method post */
    final static String METH_POST = "POST";

    /** http method put */
    final static String METH_PUT = "PUT";

    /** http method head */
    final static String METH_HEAD = "HEAD";   
    
    /** http method delete */
    final static String METH_DELETE = "DELETE";
    
    /** http method options */
    final static String METH_OPTIONS = "OPTIONS";
    
    /** http method trace */
    final static String METH_TRACE = "TRACE";
    
    /** the standardized http method list */
    final static String[] HTTP_METHODS = { 
        METH_GET,
        METH_POST,
        METH_PUT,
        METH_HEAD,
        METH_DELETE,
        METH_OPTIONS,
        METH_TRACE,
        METH_USER_DEFINED
    };
    
    /** serialization disabled / enabled choices */
    final static String[] SER_ENABLED = {
        LocalizedStringRepository.get("description.disabled"), 
        LocalizedStringRepository.get("description.enabled")};
    
    /** error mode */
    final static String[] ERR_MODE = {
       LocalizedStringRepository.get("exception.generate_exception_on_error"),
       LocalizedStringRepository.get("description.return_status_code_and_optional_error_message") };

    /**
     * Creates a new HttpOutboundGeneralGui object.
     */
    public HttpOutboundGeneralGui() {
        super();
    }


   /**
     * Initialize the needed actions.
     */
    protected void createComponents() {
        // The base components are created first; the tabbed pane built below is appended after
        // them in layoutComponents.
        super.createComponents();
        
        tabbedPane = new JTabbedPane();
        
        // Ten rows that match the append sequence in layoutComponents: method, gap, override, gap,
        // success codes, gap, header separator, gap, header table (at least 80dlu, growing),
        // trailing gap.
        basePane = new JFormPane (   
                "left:pref, 4dlu, fill:pref:grow", 
                "fill:pref, 4dlu, fill:pref, 4dlu, fill:pref, 4dlu, fill:pref, 4dlu, fill:80dlu:grow, 4dlu"); 
        
        // The request, response and error panes get an empty row specification, while the base and
        // query panes list their rows up front.
        requestPane = new JFormPane (   
                "left:pref, 4dlu, fill:pref:grow", 
                ""); 
        
        responsePane = new JFormPane (   
                "left:pref, 4dlu, fill:pref:grow", 
                ""); 
        
        errorPane = new JFormPane (   
                "left:pref, 4dlu, fill:pref:grow", 
                ""); 
        
        // Three rows for the separator, gap and parameter table appended in layoutComponents; the
        // table row grows from 80dlu.
        queryPane = new JFormPane (   
                "left:pref, 4dlu, fill:pref:grow", 
                "fill:pref, 4dlu, fill:80dlu:grow"); 
        
        // The localized user-defined label is the last entry, after the seven standard methods.
        cbHttpMethod = new JStringComboBox(HTTP_METHODS);
        
        // Request and response both use the two SER_ENABLED labels, disabled first and enabled
        // second.
        cbRequestEnabled = new JStringComboBox(SER_ENABLED);
    
        cbResponseEnabled = new JStringComboBox(SER_ENABLED);
        
        // The error mode offers two choices: raise an exception, or return the status code with an
        // optional error message.
        cbErrorMode = new JStringComboBox(ERR_MODE);
        
        userDefinedMethod = new JTextField(20);
        
        contentType = new JTextField(20);
        
        successStatus = new JTextField(20);
        
        errorStatus = new JTextField(20);
        
        // Both property panels are limited to INPUT usage; adjustServiceInterface later turns each
        // entry into an INPUT parameter with an HDR_ or QRY_ prefix.
        headerProperties = new PropertiesPanelDescriptor(
            null, null,
            new UsagePattern[] {UsagePattern.INPUT}, true);
        
        queryParameters = new PropertiesPanelDescriptor(
            null, null,
            new UsagePattern[] {UsagePattern.INPUT}, true);
        
        // The request side serializes outgoing data, while the response and error serializers both
        // use INGOING mode.
        requestSerializer = new SerializerConfigComponent2(SerializerMode.OUTGOING, null);
        
        responseSerializer = new SerializerConfigComponent2(SerializerMode.INGOING, null);
        
        errorSerializer = new SerializerConfigComponent2(SerializerMode.INGOING, null);        
        
            
        // The content-type field describes the request body, so it is enabled and disabled
        // together with the request serializer.
        cbRequestEnabled.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                requestSerializer.setEnabled(cbRequestEnabled.getBooleanVal());
                contentType.setEnabled(cbRequestEnabled.getBooleanVal());
            }
            });
        
        cbResponseEnabled.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                responseSerializer.setEnabled(cbResponseEnabled.getBooleanVal());
            }
            });    

        
        // The override field is editable only while the user-defined entry is selected.
        cbHttpMethod.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                // Reference comparison works here because the selected item is the same String
                // instance that HTTP_METHODS holds.
                if (cbHttpMethod.getSelectedItem() == METH_USER_DEFINED) {
                    userDefinedMethod.setEnabled(true);
                } else {
                    userDefinedMethod.setEnabled(false);
                }
                
            }
            });
        
        // The error serializer and the error code field share one switch, the error mode choice.
        cbErrorMode.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                errorSerializer.setEnabled(cbErrorMode.getBooleanVal());
                errorStatus.setEnabled(cbErrorMode.getBooleanVal());
            }
            });        
    }
    
    
    /**
     * Check if this method need to be defined as user defined. This is the
     * case if the saved method is not a standardized method.
     * @param method the method to check
     * @return need to be set as user defined method
     */
    private boolean isUserDefined(final String method) {
        // A null method yields false, so readChannelState passes null to setSelectedItem.
        if (method == null)
            return false;
        
        // This check must come before the loop: the label is also an element of HTTP_METHODS, and
        // the loop would return false for it.
        if (method.equals(METH_USER_DEFINED))
            return true;
        
        for (String stMethod : HTTP_METHODS) {
            if (stMethod.equals(method))
                return false;
        }
        
        // Any value outside the list counts as user-defined; for example "PATCH" returns true,
        // while "GET" returns false.
        return true;
    }


    /**
     * Constructs the layout.
     */
    protected void layoutComponents() {
        // The detail tabs are appended after whatever the base layout adds.
        super.layoutComponents();
        
        basePane.appendComponent(LocalizedStringRepository.get("description.standard"), cbHttpMethod);
        basePane.appendGap();
        basePane.appendComponent(LocalizedStringRepository.get("description.overwrite"), userDefinedMethod);
        basePane.appendGap();
        basePane.appendComponent(LocalizedStringRepository.get("description.ok-status"), successStatus);
        basePane.appendGap();               
        basePane.appendSeparator(LocalizedStringRepository.get("description.http-header"));
        basePane.appendGap();  
        // An empty label lets the header table take the field column.
        basePane.appendComponent("", headerProperties.getPanelComponent());
        
        queryPane.appendSeparator(LocalizedStringRepository.get("description.http-parameters"));
        queryPane.appendGap();
        queryPane.appendComponent("", queryParameters.getPanelComponent());
        
        // Each tab starts with its enable or mode switch, then a separator, then the fields that
        // the switch controls.
        requestPane.appendComponent(LocalizedStringRepository.get("description.request"), cbRequestEnabled);
        requestPane.appendSeparator(LocalizedStringRepository.get("description.request_serialization"));
        requestPane.appendComponent(LocalizedStringRepository.get("description.content-type"), contentType);
        requestPane.appendComponent("", requestSerializer);
        
        responsePane.appendComponent(LocalizedStringRepository.get("description.response"), cbResponseEnabled);
        responsePane.appendSeparator(LocalizedStringRepository.get("description.response_deserialization"));
        responsePane.appendComponent("", responseSerializer);
        
        errorPane.appendComponent(LocalizedStringRepository.get("description.error"), cbErrorMode);
        errorPane.appendSeparator(LocalizedStringRepository.get("description.errorhandling"));
        errorPane.appendComponent(LocalizedStringRepository.get("description.err-status"), errorStatus);
        errorPane.appendComponent("", errorSerializer);
        
        tabbedPane.addTab(LocalizedStringRepository.get("description.base_settings"), basePane);
        tabbedPane.addTab(LocalizedStringRepository.get("description.query"), queryPane);
        tabbedPane.addTab(LocalizedStringRepository.get("description.request"), requestPane);
        tabbedPane.addTab(LocalizedStringRepository.get("description.response"), responsePane);
        tabbedPane.addTab(LocalizedStringRepository.get("description.error"), errorPane);
                
       
        
        // The tabbed pane goes into this form itself, below the inherited base settings.
        appendSeparator(LocalizedStringRepository.get("description.detail_settings"));       
        appendComponent("", tabbedPane);
       
    }
    
    

    /**
     * Read the channel and assign to the gui.
     */
    protected void readChannelState(final boolean onInit) {
        // The cast requires the edited channel to be an HttpOutboundGeneralChannel; any other type
        // throws ClassCastException.
        super.readChannelState(onInit);
        HttpOutboundGeneralChannel outConfig = (HttpOutboundGeneralChannel) channel;
        
        // A non-standard stored method such as "PATCH" selects the user-defined entry and puts
        // "PATCH" into the override field; a standard method is selected directly.
        if (isUserDefined(outConfig.getMethod())) {
            cbHttpMethod.setSelectedItem(METH_USER_DEFINED);
            userDefinedMethod.setText(outConfig.getMethod());
        } else {
            cbHttpMethod.setSelectedItem(outConfig.getMethod());
        }
        contentType.setText(outConfig.getContentType());
        // All three serializers are initialized with the scenario before setConfig hands them
        // their configuration and filter steps.
        requestSerializer.initialize(scenario);
        responseSerializer.initialize(scenario);
        errorSerializer.initialize(scenario);
        successStatus.setText(outConfig.getStatusCodes());
        responseSerializer.setConfig(outConfig.getResponseSerialization(), outConfig.getResponseSteps());
        requestSerializer.setConfig(outConfig.getRequestSerialization(), outConfig.getRequestSteps());
        queryParameters.setProperties(outConfig.getQueryParameter());        
        headerProperties.setProperties(outConfig.getHttpHeader());
        
        // The switches are set from the stored booleans; the response and error switches feed
        // adjustServiceInterface when the channel is written.
        cbRequestEnabled.selectByBoolean(outConfig.isRequestEnabled());
        cbResponseEnabled.selectByBoolean(outConfig.isResponseEnabled());
        
        cbErrorMode.selectByBoolean(outConfig.isErrorEnabled());
        errorSerializer.setConfig(outConfig.getErrorSerialization(), outConfig.getErrorSteps());
        errorStatus.setText(outConfig.getErrorCodes());
    }


    /**
     * Writes the channel out of the gui.
     * @throws EpiBaseException the prepare interface execution failed
     */
    protected void writeChannelState() throws EpiBaseException {
        // The parent state is written first, then the same channel object is cast and filled.
        super.writeChannelState();
        HttpOutboundGeneralChannel outConfig = (HttpOutboundGeneralChannel) channel;       
        
        // Same identity test as the listener: with the user-defined entry selected, the override
        // text is stored as typed, even if empty, and the validator's null-string check then
        // applies.
        if (cbHttpMethod.getSelectedItem() == METH_USER_DEFINED) {
            outConfig.setMethod(userDefinedMethod.getText());
        } else {
            outConfig.setMethod((String) cbHttpMethod.getSelectedItem());
        }
        // Each widget value replaces the stored field, including whole new lists from the property
        // panels and serializers.
        outConfig.setRequestEnabled(cbRequestEnabled.getBooleanVal());
        outConfig.setResponseEnabled(cbResponseEnabled.getBooleanVal());
        outConfig.setStatusCodes(successStatus.getText());
        outConfig.setHttpHeader(headerProperties.getProperties());
        outConfig.setQueryParameter(queryParameters.getProperties());
        outConfig.setRequestSerialization(requestSerializer.getConfig());
        outConfig.setRequestSteps(requestSerializer.getFilterSteps());
        outConfig.setContentType(contentType.getText());
        outConfig.setResponseSerialization(responseSerializer.getConfig());
        outConfig.setResponseSteps(responseSerializer.getFilterSteps());
        
        outConfig.setErrorEnabled(cbErrorMode.getBooleanVal());
        outConfig.setErrorSerialization(errorSerializer.getConfig());
        outConfig.setErrorSteps(errorSerializer.getFilterSteps());
        outConfig.setErrorCodes(errorStatus.getText());

        // The interface is prepared only after all settings are written; adjustServiceInterface
        // reads the widgets, and adjustInterface then lets the channel update itself against the
        // scenario.
        ServiceInterfaceUtil serviceHelper = new ServiceInterfaceUtil(scenario);
        serviceHelper.prepareInterface(outConfig.getDefaultOperation(), adjustServiceInterface());
        outConfig.adjustInterface(scenario);
    }


    /**
     * Compute the service interface basend on used http containers
     * @return set of parameter
     */
    private List<Parameter> adjustServiceInterface() {
        // A new list is built on every call, so parameters from earlier writes do not carry over.
        List<Parameter> copy = new ArrayList<Parameter>();
        
        // The message direction depends on two flags: whether a request is sent, and whether a
        // body comes back as a response or as an error. For example, request off with error mode
        // on gives getUsagePattern(false, true).
        UsagePattern usage = TypeHelper.getUsagePattern(
            cbRequestEnabled.getBooleanVal(),
            cbResponseEnabled.getBooleanVal() || cbErrorMode.getBooleanVal());
        
        // The status code and status message outputs are always added, whatever the switches say.
        copy.add(new Parameter("HTTP_STATUS", PropertyTypes.INT, UsagePattern.OUTPUT));
        copy.add(new Parameter("HTTP_MESSAGE", PropertyTypes.STRING, UsagePattern.OUTPUT));
        // MSG is added only when the helper returns a usage pattern; a null result leaves the
        // interface without a message parameter.
        if (usage != null)
            copy.add(new Parameter("MSG", PropertyTypes.MESSAGE, usage));
        
        // Every header entry becomes an INPUT parameter named with the HDR_ prefix and keeps its
        // type; for example a STRING header "Accept" becomes HDR_Accept.
        for (Parameter parm : headerProperties.getProperties()) {
            copy.add(new Parameter("HDR_" + parm.getName(), parm.getType(), UsagePattern.INPUT));
        }
        
        // Query entries get the QRY_ prefix, so a query "id" and a header "id" become the distinct
        // QRY_id and HDR_id.
        for (Parameter parm : queryParameters.getProperties()) {
            copy.add(new Parameter("QRY_" + parm.getName(), parm.getType(), UsagePattern.INPUT));
        }
        
        return copy;
    }

}
