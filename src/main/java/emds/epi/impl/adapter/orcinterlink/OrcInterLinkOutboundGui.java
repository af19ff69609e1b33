/*
 * A Swing form that edits an OrcInterLink outbound channel configuration: endpoint mode, service
 * URL, read timeout, authentication, certificate checks, processing mode and user-defined
 * parameters. createComponents builds the widgets, layoutComponents arranges them,
 * readChannelState copies the configuration into them, and writeChannelState copies them back.
 * writeChannelState also rewrites the default operation's parameter list in the scenario through
 * adjustInterface. Listeners keep fields enabled or disabled to match the chosen authentication
 * type and the cipher and signer checkboxes.
 */
package emds.epi.impl.adapter.orcinterlink;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.graph.FormChannelEditor;
import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.util.JTimingPanel;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JSecurityComboBox;
import emds.util.swing.JStringComboBox;
import emds.util.swing.JXFormTaskPane;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;

/**
 * a Graphical Editor-Component for the OrcInterLink outbound adapter
 * 
 */

public class OrcInterLinkOutboundGui extends FormChannelEditor implements ItemListener {

    /** parameter configuration */
    private PropertiesPanelDescriptor propPanel;

    /** URL-Data */
    private JEnvironmentPanel<URLData> urlData;

    /** User credentials */
    private JSecurityComboBox userCredentials;

    /** trusted Server */
    private JSecurityComboBox trustedServer;

    /** trusted Signers */
    private JSecurityComboBox trustedSigner;

    /** allowed cipher suites */
    private JTextArea allowedCipherSuites;

    /** check the certificate chain */
    private JCheckBox checkCertificateChain;

    /** check the certificate Vailidity */
    private JCheckBox checkCertificateValidity;

    /** check the ciphers */
    private JCheckBox checkCiphers;

    /** checks the Signers of the Certificate */
    private JCheckBox checkSigners;

    /** CipherBox */
    private Box cipherBox;

    /** SignerBox */
    private Box signerBox;

    /** Certificate settings panel */
    private JXFormTaskPane certificateSettings;

    /** read timout */
    private JTimingPanel readTimeout;

    /** the authentication type */
    private JStringComboBox authenticationType;

    /**
     * Localized labels for the authentication combo box; the selected item is compared with these
     * exact instances, so the combo box must be built from these same strings after
     * initLocalizedStrings has run.
     */
    private String AUTH_NONE;
    private String AUTH_STANDARD;
    private String AUTH_PREEMPTIVE;
    private String AUTH_CERTIFICATE;

    /**
     * Parallel to the authentication combo box order: index 0 none, 1 and 2 both password, 3
     * certificate. Standard and preemptive differ only in the separate preemptive flag; for
     * example, index 2 gives AUTH_PWD with the preemptive flag set to true.
     */
    private OrcInterlinkOutboundConfig.HttpAuth[] AUTH_TABLE = { OrcInterlinkOutboundConfig.HttpAuth.AUTH_NONE, OrcInterlinkOutboundConfig.HttpAuth.AUTH_PWD,
	    OrcInterlinkOutboundConfig.HttpAuth.AUTH_PWD, OrcInterlinkOutboundConfig.HttpAuth.AUTH_CERTIFICATE };

    /** Static/Dynamic Endpoint */
    private JStringComboBox endpointType;

    /**
     * Filled by initLocalizedStrings; the endpoint combo box lists the static label first and the
     * dynamic label second.
     */
    private String ENDP_STATIC = null;
    private String ENDP_DYNAMIC = null;
    
    private JStringComboBox      synchronous;
    /**
     * Processing-mode labels, which are not localized; writeChannelState compares the selected
     * item by identity with MODE_SYNCHRON, and the channel instance awaits a response only for
     * synchronous channels.
     */
    static final String      MODE_SYNCHRON            = "request/response (synchronous processing)";
    static final String      MODE_ASYNCHRON           = "request (asynchronous processing)";

    /**
     * Must run before any combo box is built, because the label arrays passed to those boxes would
     * otherwise contain nulls.
     */
    public void initLocalizedStrings() {
	ENDP_STATIC = LocalizedStringRepository.get("description.static_endpoint");
	ENDP_DYNAMIC = LocalizedStringRepository.get("description.dynamic_endpoint");

	AUTH_NONE = LocalizedStringRepository.get("description.no_authentication_required");
	AUTH_STANDARD = LocalizedStringRepository.get("description.username/password");
	AUTH_PREEMPTIVE = LocalizedStringRepository.get("description.use_preemptive_authentication_(username/password)");
	AUTH_CERTIFICATE = LocalizedStringRepository.get("description.use_certificate_authentication");

    }

    @Override
    protected void layoutComponents() {
	super.layoutComponents();
	appendComponent(LocalizedStringRepository.get("description.endpoint"), endpointType);
	appendComponent("Service-URL", urlData);
	appendComponent("Read-Timeout", readTimeout);

	appendComponent(LocalizedStringRepository.get("description.authentication"), authenticationType);
	appendComponent("User-Credentials", userCredentials);

	// Certificate-related widgets are grouped in a collapsible pane, which itemStateChanged
	// collapses for every authentication type except certificate.
	certificateSettings.appendComponent(LocalizedStringRepository.get("description.trusted_server"), trustedServer);
	certificateSettings.appendComponent(LocalizedStringRepository.get("description.cipher_suites"), cipherBox);
	certificateSettings.appendComponent("", checkCertificateChain);
	certificateSettings.appendComponent("", checkCertificateValidity);
	certificateSettings.appendComponent(LocalizedStringRepository.get("description.trusted_signer"), signerBox);
	
	appendComponent(LocalizedStringRepository.get("description.mode"), synchronous);
	appendComponent("", this.certificateSettings);

	// The parameter table always shows ten rows and is never shorter than that.
	propPanel.setMinRowCount(10);
	propPanel.setVisibleRowCount(10);
	appendComponent("", propPanel.getPanelComponent());

	appendGap();
    }

    @Override
    protected void createComponents() {
	super.createComponents();
	// Runs first so that the endpoint and authentication labels exist before the combo boxes below
	// are built from them.
	initLocalizedStrings();
	synchronous = new JStringComboBox(new String[] { MODE_ASYNCHRON, MODE_SYNCHRON });
	urlData = new JEnvironmentPanel<URLData>(URLData.class);
	endpointType = new JStringComboBox(new String[] { ENDP_STATIC, ENDP_DYNAMIC });
	userCredentials = new JSecurityComboBox(CredentialType.TECHNICAL_LOGIN);
	trustedServer = new JSecurityComboBox(CredentialType.TRUSTED_SERVER);
	// Signer and trusted-server selectors both list TRUSTED_SERVER credentials.
	trustedSigner = new JSecurityComboBox(CredentialType.TRUSTED_SERVER);
	readTimeout = new JTimingPanel();
	authenticationType = new JStringComboBox(new String[] { AUTH_NONE, AUTH_STANDARD, AUTH_PREEMPTIVE, AUTH_CERTIFICATE });
	// Registered after the box is filled, so the listener fires only on later selection changes.
	authenticationType.addItemListener(this);

	allowedCipherSuites = new JTextArea(3, 3);
	allowedCipherSuites.setLineWrap(true);

	checkCertificateChain = new JCheckBox(LocalizedStringRepository.get("description.check_certificate_chain"));
	checkCertificateValidity = new JCheckBox(LocalizedStringRepository.get("description.check_validity"));
	checkCiphers = new JCheckBox("");

	checkSigners = new JCheckBox("");

	certificateSettings = new JXFormTaskPane();
	certificateSettings.setTitle(LocalizedStringRepository.get("description.certificate_check"));
	propPanel = new PropertiesPanelDescriptor(null, PropertyTypes.values(), null, true);

	cipherBox = Box.createHorizontalBox();
	cipherBox.add(checkCiphers);
	// Each checkbox sits to the left of the control it enables, and the listeners below enable or
	// disable that control when the user clicks.
	cipherBox.add(Box.createVerticalGlue());
	cipherBox.add(allowedCipherSuites);

	signerBox = Box.createHorizontalBox();
	signerBox.add(checkSigners);
	signerBox.add(Box.createVerticalGlue());
	signerBox.add(trustedSigner);

	checkSigners.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(final ActionEvent arg0) {
		setSignerState();
	    }
	});

	checkCiphers.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(final ActionEvent arg0) {
		setCipherState();
	    }
	});

    }

    private void setSignerState() {
	// The signer selector is usable only while the signer check is ticked.
	trustedSigner.setEnabled(checkSigners.isSelected());
    }

    private void setCipherState() {
	// The cipher list can be edited only while the cipher check is ticked.
	allowedCipherSuites.setEnabled(checkCiphers.isSelected());
    }

    @Override
    protected void writeChannelState() throws EpiBaseException {
	super.writeChannelState();
	OrcInterlinkOutboundConfig config = (OrcInterlinkOutboundConfig) channel;

	// Writes every widget back into the shared channel object; the authentication index picks the
	// mode from AUTH_TABLE, and the preemptive flag is true only for the third entry.
	config.setDynamicEndpoint(endpointType.getBooleanVal());
	config.setUserCredentials(userCredentials.getSelectedReference());
	config.setTrustedServer(trustedServer.getSelectedReference());
	config.setAuthMode(AUTH_TABLE[(authenticationType.getSelectedIndex())]);
	config.setUsePreemptiveAuthorization(authenticationType.getSelectedItem() == AUTH_PREEMPTIVE);
	config.setUrlReference(urlData.getSelectedReference());
	config.setReadTimeout(readTimeout.getDuration());
	config.setCheckCertChain(checkCertificateChain.isSelected());
	config.setCheckCiphers(checkCiphers.isSelected());
	config.setCheckValidity(checkCertificateValidity.isSelected());
	config.setCiphers(allowedCipherSuites.getText());

	config.setTrustedSigner(trustedSigner.getSelectedReference());
	config.setCheckTrustedSigner(checkSigners.isSelected());
	config.setParameters(propPanel.getProperties());
	config.setSynchronous(synchronous.getSelectedItem() == MODE_SYNCHRON);
	// Runs last, so the operation interface reflects the endpoint mode and user parameters that
	// were just written.
	adjustInterface(config);
    }

    /**
     * Builds the default operation's parameter list in a fixed order: the endpoint input (only for
     * dynamic endpoints), IDEMPOTENT input, ALREADY_EXECUTED output, then the user-defined
     * parameters. These are the names the channel instance reads and writes per call. For example,
     * a static endpoint with two user parameters yields four parameters. The operation is loaded
     * from the scenario, given the new list and stored back.
     */
    public void adjustInterface(final OrcInterlinkOutboundConfig config) throws EpiBaseException {
	final List<Parameter> params = new ArrayList<Parameter>();
	if (config.isDynamicEndpoint()) {
	    params.add(new Parameter(OrcInterlinkOutboundConfig.PARAM_ENDPOINT, PropertyTypes.STRING, Parameter.UsagePattern.INPUT, false, LocalizedStringRepository.get("description.dynamic_endpoint_information")));
	}
	params.add(new Parameter("IDEMPOTENT", PropertyTypes.BOOLEAN, Parameter.UsagePattern.INPUT, false,
		"true indicates orchestra ensures idempotence. This is the default when the parameter is not set"));
	params.add(new Parameter("ALREADY_EXECUTED", PropertyTypes.BOOLEAN, Parameter.UsagePattern.OUTPUT, false, "The request has already been processed"));
	params.addAll(config.getParameters());
	final ServiceInterface serviceInterface = scenario.load(config.getDefaultOperation());
	serviceInterface.setParameter(params);
	scenario.store(serviceInterface);
    }

    @Override
    protected void readChannelState(boolean onInit) {
	super.readChannelState(onInit);

	OrcInterlinkOutboundConfig config = (OrcInterlinkOutboundConfig) channel;
	// Each selector is initialized against the scenario with this empty-entry label before its
	// configured reference is selected.
	final String emptyElement = LocalizedStringRepository.get("description.ltemptygt");
	this.synchronous.setSelectedItem(config.isSynchronous() ? MODE_SYNCHRON : MODE_ASYNCHRON);
	propPanel.setProperties(config.getParameters());

	endpointType.selectByBoolean(config.isDynamicEndpoint());

	urlData.initialize(scenario, emptyElement);
	urlData.selectByReference(config.getUrlReference());
	// The timeout panel receives the configured read timeout and 250.
	readTimeout.setDuration(config.getReadTimeout(), 250);
	userCredentials.initialize(scenario, emptyElement);
	userCredentials.selectByReference(config.getUserCredentials());
	trustedServer.initialize(scenario, emptyElement);
	trustedServer.selectByReference(config.getTrustedServer());
	// Maps the stored mode back to the combo box order used by AUTH_TABLE; password mode picks
	// index 2 when preemptive and 1 otherwise, and a mode not listed here leaves the selection
	// unchanged.
	switch (config.getAuthMode()) {
	case AUTH_NONE:
	    authenticationType.setSelectedIndex(0);
	    break;
	case AUTH_CERTIFICATE:
	    authenticationType.setSelectedIndex(3);
	    break;
	case AUTH_PWD:
	    authenticationType.setSelectedIndex(config.isUsePreemptiveAuthorization() ? 2 : 1);
	    break;

	}
	checkCertificateChain.setSelected(config.isCheckCertChain());
	checkCiphers.setSelected(config.isCheckCiphers());
	checkCertificateValidity.setSelected(config.isCheckValidity());
	allowedCipherSuites.setText(config.getCiphers());
	trustedSigner.initialize(scenario, emptyElement);
	trustedSigner.selectByReference(config.getTrustedSigner());
	checkSigners.setSelected(config.isCheckTrustedSigner());

	// The checkbox states were set in code, which fires no action events, so the dependent
	// controls are synchronized here explicitly.
	setCipherState();
	setSignerState();
    }

    @Override
    public void itemStateChanged(final ItemEvent e) {
	// Each selection change also fires a DESELECTED event for the old item; only the SELECTED
	// event is acted on, so the states are set once.
	if (e.getStateChange() == ItemEvent.SELECTED) {
	    // Credentials are needed for every mode except none, while the trusted server, cipher and
	    // certificate checks apply only to certificate authentication; the signer controls are
	    // left unchanged here.
	    userCredentials.setEnabled(authenticationType.getSelectedItem() != AUTH_NONE);
	    trustedServer.setEnabled(authenticationType.getSelectedItem() == AUTH_CERTIFICATE);
	    allowedCipherSuites.setEnabled(authenticationType.getSelectedItem() == AUTH_CERTIFICATE);
	    checkCertificateChain.setEnabled(authenticationType.getSelectedItem() == AUTH_CERTIFICATE);
	    checkCertificateValidity.setEnabled(authenticationType.getSelectedItem() == AUTH_CERTIFICATE);
	    checkCiphers.setEnabled(authenticationType.getSelectedItem() == AUTH_CERTIFICATE);
	    this.certificateSettings.setCollapsed(authenticationType.getSelectedItem() != AUTH_CERTIFICATE);
	}
    }

}
