/*
 * Swing form that edits a SOAP inbound HTTP channel: createComponents builds the request and
 * response message boxes, authentication panel, timeout panel and WSDL button, layoutComponents
 * places them, readChannelState fills them from the HttpAdapterSoap channel and writeChannelState
 * writes them back. Writing also rebuilds the parameters and exchange pattern of the channel's
 * default operation in the scenario. The WSDL button saves the current state, builds a WSDL
 * composition from it and writes it to a file the user picks, remembering that file's directory in
 * user preferences. The fields stay null until createComponents runs, so it must come before
 * layout and reading.
 */
package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.server.baseservices.EditorService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.graph.FormChannelEditor;
import emds.epi.graph.dialogs.UserSettingsPanel;
import emds.epi.impl.util.XMLHelper;
import emds.util.ExtensionFileFilter;
import emds.util.JTimingPanel;
import emds.util.LocalizedStringRepository;
import emds.util.swing.AuthenticationPanel;
import emds.util.swing.JErrorDialog;
import emds.util.swing.ScenarioElementComboBox;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.xml.WSDLEmitter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JFileChooser;

import org.w3c.dom.Element;

import soffico.ui.framework.impl.UserPreferenceService;

/**
 * this editor is the front end for soap inbound connections
 *
 */
public class SoapInboundEditor extends FormChannelEditor implements ActionListener {
    /** the selected request message */
    private ScenarioElementComboBox<MessageType> requestMessageBox;
    /** the selected response message */
    private ScenarioElementComboBox<MessageType> responseMessageBox;
    /** the button for creating the wsdl file */
    private JButton createWSDL;
    /** authentication method for this service */
    private AuthenticationPanel authPanel;
    /** the timeout panel for the process*/
    private JTimingPanel timingPanel;

    /**
     * arrange the stuff
     */
    @Override
    protected void layoutComponents() {
        // The base class rows come first, then these five rows in the order shown, with the button
        // under an empty label.
        super.layoutComponents();
        appendComponent(LocalizedStringRepository.get("description.authentication_and_authorization"), authPanel);//$NON-NLS-1$
        appendComponent(LocalizedStringRepository.get("description.request_message"), requestMessageBox);//$NON-NLS-1$
        appendComponent(LocalizedStringRepository.get("description.response_message"), responseMessageBox);//$NON-NLS-1$
        appendComponent(LocalizedStringRepository.get("description.synchronous_timeout"), timingPanel);//$NON-NLS-1$
        appendComponent("", createWSDL);//$NON-NLS-1$
    }

    /**
     * create the components
     */
    @Override
    protected void createComponents() {
        super.createComponents();
        requestMessageBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
        responseMessageBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
        timingPanel = new JTimingPanel();
        authPanel = new AuthenticationPanel();
        createWSDL = new JButton(LocalizedStringRepository.get("container.generate_wsdl"));//$NON-NLS-1$
        // The editor itself handles the click, and actionPerformed tells it apart by the event
        // source.
        createWSDL.addActionListener(this);
    }

    /**
     * initialize the values from the scenario
     */
    @Override
    protected void readChannelState(boolean onInit) {
        super.readChannelState(onInit);
        // The cast assumes this editor is only attached to HttpAdapterSoap channels; any other
        // channel type fails with ClassCastException.
        HttpAdapterSoap soapConfig = (HttpAdapterSoap) channel;
        // The boxes are filled with the scenario's message types, with the given text as the empty
        // choice, before the stored references are selected below.
        requestMessageBox.initialize(scenario, LocalizedStringRepository.get("description.ltno_request_messagegt"));//$NON-NLS-1$
        responseMessageBox.initialize(scenario, LocalizedStringRepository.get("description.ltno_response_messagegt"));//$NON-NLS-1$
        authPanel.init(soapConfig.getAuthMethod(), scenario, soapConfig.getRoles(), soapConfig.getTrustedSigner(), soapConfig.isCheckSignersAgainstTrustStore(), soapConfig.isAllowAnonymousAccess(), soapConfig.isCheckCertificateValidity(), soapConfig.isCheckCertificateChain());
        requestMessageBox.selectByReference(soapConfig.getRequestMessage());
        responseMessageBox.selectByReference(soapConfig.getResponseMessage());
        timingPanel.setDuration(soapConfig.getSynchronousTimeout(), 250);
    }

    /**
     * prepare the interface: set the parameters and the exchange pattern
     *
     * @param serviceInterface the interface of the operation
     */
    private void prepareServiceInterface(ServiceInterface serviceInterface) {

        // Each selected message becomes a parameter named "MSG", input for the request and output
        // for the response; an empty selection simply leaves that parameter out.
        List<Parameter> params = new ArrayList<Parameter>();
        if (requestMessageBox.getSelectedReference() != null) {
            Parameter paramRequest = new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT, true, "request message");//$NON-NLS-1$//$NON-NLS-2$
            paramRequest.setMessageType(requestMessageBox.getSelectedReference());
            params.add(paramRequest);
        }
        if (responseMessageBox.getSelectedReference() != null) {
            Parameter paramResponse = new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.OUTPUT, true, "response message");//$NON-NLS-1$//$NON-NLS-2$
            paramResponse.setMessageType(responseMessageBox.getSelectedReference());
            params.add(paramResponse);
        }
        // The attachments list is always added as an optional in-out parameter, so the list holds
        // one to three entries.
        params.add(new Parameter("ATTACHMENTS", PropertyTypes.MESSAGELIST, Parameter.UsagePattern.IN_OUT, false, "SOAP Attachments"));//$NON-NLS-1$//$NON-NLS-2$
        serviceInterface.setParameter(params);
        // The operation is marked request-response even when one or both messages are unselected.
        serviceInterface.setExchangePattern(ServiceExchangePattern.REQUEST_RESPONSE);
    }

    /**
     * write the values into the channel and the scenario
     */
    @Override
    protected void writeChannelState() throws EpiBaseException {
        // The base state is written first, then the SOAP-specific fields.
        super.writeChannelState();
        HttpAdapterSoap soapConfig = (HttpAdapterSoap) channel;
        // the soap interface has a request response synchronous communication per design
        soapConfig.setSynchronous(true);
        // store the timeout
        soapConfig.setSynchronousTimeout(timingPanel.getDuration());
        soapConfig.setRequestMessage(requestMessageBox.getSelectedReference());
        soapConfig.setResponseMessage(responseMessageBox.getSelectedReference());
        soapConfig.setRoles(scenario, authPanel.getSelectedUsers());
        soapConfig.setAuthMethod(authPanel.getAuthMethod());
        soapConfig.setTrustedSigner(authPanel.getTrustedSigner());
        soapConfig.setCheckSignersAgainstTrustStore(authPanel.isCheckSignesAgainstTrustStore());
        soapConfig.setAllowAnonymousAccess(authPanel.isAnonymousAccess());
        soapConfig.setCheckCertificateChain(authPanel.isCheckCertificateChain());
        soapConfig.setCheckCertificateValidity(authPanel.isCheckCertificateValidity());
        // The default operation is loaded, its interface rebuilt from the current message
        // selection and stored back, so the scenario's operation signature matches what the
        // channel was just given.
        ServiceInterface serviceInterface = scenario.load(soapConfig.getDefaultOperation());
        prepareServiceInterface(serviceInterface);
        scenario.store(serviceInterface);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Only the WSDL button is handled; events from other sources are ignored.
        if (event.getSource() == createWSDL) {
            UserPreferenceService preferences = UserPreferenceService.getInstance(SoapInboundEditor.class);
            // The start directory is the one last chosen, stored under "outputDirectory" in this
            // class's preferences; before any choice it comes from the user setting.
            String outputDirName = preferences.get("outputDirectory", UserSettingsPanel.PREFF_ATT_WSDL_DIR.getStringValue());//$NON-NLS-1$
            JFileChooser fileChooser = new JFileChooser();
            ExtensionFileFilter filter = new ExtensionFileFilter("wsdl", "WSDL");//$NON-NLS-1$//$NON-NLS-2$
            fileChooser.setFileFilter(filter);
            fileChooser.setCurrentDirectory(new File(outputDirName));
            int result = fileChooser.showSaveDialog(getPanel());
            if (result == JFileChooser.APPROVE_OPTION) {
                File output = fileChooser.getSelectedFile();

                try {
                    // Saving first makes the WSDL reflect the values currently shown in the form
                    // rather than the last stored ones; a failure here aborts the export through
                    // the catch below.
                    writeChannelState();

                    EditorService editorService = ServiceRegistry.getServiceInstance("EditorService", EditorService.class);
                    // hostport and path is set to a dummy value, since they can not be known by the ui right now.
                    WSDLComposition compo = HttpAdapterPostSOAP.createWSDLComposition(editorService.getCurrentProcessScenario(), (HttpAdapterSoap) channel, "http://orchestraserver_port/path");
                    // write out the file
                    WSDLEmitter xmlExport = new WSDLEmitter();
                    Element wsdlElement = xmlExport.exportWSDL(compo, compo.getWSDLByID(HttpAdapterPostSOAP.SERVICE_MAIN_ID), "");
                    // try-with-resources closes the stream even if writing the node fails.
                    try (FileOutputStream fOut = new FileOutputStream(output)) {
                        XMLHelper.writeNode(fOut, wsdlElement);
                    }

                    // store the directory
                    outputDirName = output.getParent();
                    // getParent is null for a bare file name with no directory part, and then the
                    // stored directory is left as it was.
                    if (outputDirName != null) {
                        preferences.put("outputDirectory", outputDirName);//$NON-NLS-1$
                    }
                } catch (Exception e) {
                    // Any failure while saving, building or writing is logged and shown to the
                    // user, and no directory is remembered.
                    logger.log(Level.WARNING, "failed to create WSDL", e);//$NON-NLS-1$
                    JErrorDialog.showErrorDialog("Designer", "Create WSDL", e);//$NON-NLS-1$
                }
            }
        }
    }
}
