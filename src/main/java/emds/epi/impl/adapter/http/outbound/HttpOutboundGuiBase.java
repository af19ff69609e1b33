/*
 * Provides the Swing editor for an HTTP outbound channel: endpoint kind, service URL, timeouts,
 * authentication and a collapsible certificate-check pane. createComponents loads the localized
 * labels and builds the widgets, and layoutComponents places them, so layout depends on those
 * fields already existing. readChannelState copies the HttpOutboundConfig held in channel into the
 * widgets, and writeChannelState copies them back. The authentication combo's index maps through
 * AUTH_TABLE to an auth mode, and its selection also decides whether the credentials box is
 * enabled; the cipher and signer checkboxes each enable their own field.
 */
package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.graph.FormChannelEditor;
import emds.util.JTimingPanel;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEnvironmentPanel;
import emds.util.swing.JSecurityComboBox;
import emds.util.swing.JStringComboBox;
import emds.util.swing.JXFormTaskPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;

/**
 * This component displays the state of the corresponding HttpOutboundConfig object in a graphical user interface.
 * It allows editing the elements of the HttpOutboundConfig.
 *
 */
public abstract class HttpOutboundGuiBase extends FormChannelEditor implements ItemListener {
    /**
     * Selected ServerAddress 
     */
    private JEnvironmentPanel<URLData> urlData;

    /**
     * UserCredentials for authentication
     */
    private JSecurityComboBox userCredentials;

    /**
     * trusted server for TLS communication
     */
    private JSecurityComboBox trustedServer;

    /**
     * Trusted Signer for Message-Signature
     */
    private JSecurityComboBox trustedSigner;

    /**
     * Allowed Cipher suites
     */
    private JTextArea allowedCipherSuites;

    /**
     * CheckBox, for Certificate verification
     */
    private JCheckBox checkCertificateChain;

    /**
     * CheckBox, for Certificate valitity
     */
    private JCheckBox checkCertificateValidity;

    /**
     * Checkbox: Enable/Disable cipher checks
     */
    private JCheckBox checkCiphers;

    /**
     * Checkbox: Enable/Disable signer checks
     */
    private JCheckBox checkSigners;

    /**
     * CheckBox, if the signer shall be checked against a trust store
     * 
     */
    private JCheckBox checkChainAgainstTrustStore;

    /**
     * Container for cipher elements
     */
    private Box cipherBox;


    /**
     * Container for signer elements
     */
    private Box signerBox;

    /**
     * Container for certificate check elements
     */
    private JXFormTaskPane certificateSettings;

    /**
     * Timeout for physical connection to be established
     */
    private JTimingPanel connectTimeout;

    /**
     * Timeout for reading the physical answer
     */
    private JTimingPanel readTimeout;

    /**
     * How shall the user authenticate itself
     */
    private JStringComboBox authenticationType;

    /**
     * Preset values for authentication description
     */
    private String AUTH_NONE;
    private String AUTH_STANDARD;

    /**
     * Standard and preemptive both map to AUTH_PWD in AUTH_TABLE and differ only in the preemptive
     * flag written by writeChannelState.
     */
    private String AUTH_PREEMPTIVE;

    /**
     * The four labels must be listed in the combo in the same order as AUTH_TABLE and the index
     * switch in readChannelState: none, standard, preemptive, certificate.
     */
    private String AUTH_CERTIFICATE;


    /**
     * Mapping of authentication selection and authentication mode
     */
    private HttpOutboundConfig.HttpAuth[] AUTH_TABLE = { HttpOutboundConfig.HttpAuth.AUTH_NONE,
            HttpOutboundConfig.HttpAuth.AUTH_PWD, HttpOutboundConfig.HttpAuth.AUTH_PWD,
            HttpOutboundConfig.HttpAuth.AUTH_CERTIFICATE };

    /**
     * Select the endpoint type
     */
    private JStringComboBox endpointType;

    /**
     * These stay null until initLocalizedStrings runs, which createComponents calls before the
     * endpoint combo is built from them.
     */
    private String ENDP_STATIC = null;
    private String ENDP_DYNAMIC = null;

    /**
     * Resource declaration
     */
    public void initLocalizedStrings() {
        // The authentication labels are later compared with combo selections by ==, so the combos
        // must be built from these same String objects assigned here.
        this.ENDP_STATIC = LocalizedStringRepository.get("description.static_endpoint");
        this.ENDP_DYNAMIC = LocalizedStringRepository.get("description.dynamic_endpoint");

        this.AUTH_NONE = LocalizedStringRepository.get("description.no_authentication_required");
        this.AUTH_STANDARD = LocalizedStringRepository.get("description.username/password");
        this.AUTH_PREEMPTIVE = LocalizedStringRepository.get("description.use_preemptive_authentication_(username/password)");
        this.AUTH_CERTIFICATE = LocalizedStringRepository.get("description.use_certificate_authentication");

    }

    /**
     * Layout elements on screen
     */
    @Override
    protected void layoutComponents() {
        // The base class rows come first, then the endpoint, URL and timeout rows, then the
        // security section.
        super.layoutComponents();
        this.appendComponent(LocalizedStringRepository.get("description.endpoint"), this.endpointType);
        this.appendComponent("Service-URL", this.urlData);
        this.appendComponent("Connect-Timeout", this.connectTimeout);
        this.appendComponent("Read-Timeout", this.readTimeout);

        this.appendSeparator("Security");
        this.appendComponent(LocalizedStringRepository.get("description.authentication"), this.authenticationType);
        this.appendComponent("User-Credentials", this.userCredentials);

        // Certificate-related rows go into the task pane, which is added to the form as a single
        // unlabeled row after all its rows are filled.
        this.certificateSettings.appendComponent(LocalizedStringRepository.get("description.trusted_server"), this.trustedServer);

        // cipherBox puts the enabling checkbox next to the cipher text area, so the toggle and its
        // field share one row; signerBox does the same for the trusted signer.
        this.certificateSettings.appendComponent(LocalizedStringRepository.get("description.cipher_suites"), this.cipherBox);
        this.certificateSettings.appendComponent("", this.checkCertificateChain);
        this.certificateSettings.appendComponent("", this.checkCertificateValidity);

        this.certificateSettings.appendComponent(LocalizedStringRepository.get("description.trusted_signer"), this.signerBox);

        this.certificateSettings.appendComponent("", this.checkChainAgainstTrustStore);
        this.appendComponent("", this.certificateSettings);
    }

    /**
     * Create the gui elements
     */
    @Override
    protected void createComponents() {
        // Labels must be loaded before the combos below are created, since the combos take the
        // label fields as their items.
        super.createComponents();
        this.initLocalizedStrings();

        this.connectTimeout = new JTimingPanel();
        this.readTimeout = new JTimingPanel();

        this.urlData = new JEnvironmentPanel<URLData>(URLData.class);

        this.endpointType = new JStringComboBox(new String[] { ENDP_STATIC, ENDP_DYNAMIC });

        this.userCredentials = new JSecurityComboBox(CredentialType.TECHNICAL_LOGIN);
        this.trustedServer = new JSecurityComboBox(CredentialType.TRUSTED_SERVER);
        this.trustedSigner = new JSecurityComboBox(CredentialType.TRUSTED_SERVER);

        // Item order fixes the indexes used by AUTH_TABLE, e.g. index 2 is the preemptive entry
        // and maps to AUTH_PWD.
        this.authenticationType = new JStringComboBox(new String[] { AUTH_NONE, AUTH_STANDARD, AUTH_PREEMPTIVE, AUTH_CERTIFICATE });
        // Registers this editor so itemStateChanged can enable or disable the credentials box when
        // the user picks another authentication mode.
        this.authenticationType.addItemListener(this);

        // Three rows by three columns; line wrapping keeps a long cipher list inside the small
        // area instead of widening the form.
        this.allowedCipherSuites = new JTextArea(3, 3);
        this.allowedCipherSuites.setLineWrap(true);

        this.checkCertificateChain = new JCheckBox(LocalizedStringRepository.get("description.check_certificate_chain"));
        this.checkCertificateValidity = new JCheckBox(LocalizedStringRepository.get("description.check_validity"));

        this.checkCiphers = new JCheckBox("");
        this.checkSigners = new JCheckBox("");

        this.checkChainAgainstTrustStore = new JCheckBox(LocalizedStringRepository.get("description.check_signers_against_trust_store"));

        this.certificateSettings = new JXFormTaskPane();
        this.certificateSettings.setTitle(LocalizedStringRepository.get("description.certificate_check"));
        // The certificate settings start folded away until the user expands the pane.
        this.certificateSettings.setCollapsed(true);

        this.cipherBox = Box.createHorizontalBox();
        this.cipherBox.add(this.checkCiphers);
        this.cipherBox.add(Box.createVerticalGlue());
        this.cipherBox.add(this.allowedCipherSuites);

        this.signerBox = Box.createHorizontalBox();
        this.signerBox.add(this.checkSigners);
        this.signerBox.add(Box.createVerticalGlue());
        this.signerBox.add(this.trustedSigner);

        // Clicking the checkbox re-applies the enabled state of the signer combo; the cipher
        // checkbox below does the same for the cipher text area.
        this.checkSigners.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                setSignerState();
            }

        });

        this.checkCiphers.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                setCipherState();
            }

        });
    }

    /**
     * Enable or disable the signer list
     */
    private void setSignerState() {
        // The signer combo is enabled exactly when signer checking is selected.
        this.trustedSigner.setEnabled(this.checkSigners.isSelected());
    }

    /**
     * Enable or disable the cipher list
     */
    private void setCipherState() {
        this.allowedCipherSuites.setEnabled(this.checkCiphers.isSelected());
    }

    /**
     * Write the contents of the GUI into the underlying configuration object
     * 
     * @throws EpiBaseException
     * 
     */
    @Override
    protected void writeChannelState() throws EpiBaseException {
        super.writeChannelState();
        // The cast requires that the edited channel is an HttpOutboundConfig or a subclass of it.
        HttpOutboundConfig config = (HttpOutboundConfig) this.channel;

        config.setDynamicEndpoint(endpointType.getBooleanVal());
        config.setUserCredentials(this.userCredentials.getSelectedReference());
        config.setTrustedServer(this.trustedServer.getSelectedReference());
        // The combo must have a selection here, since its index is used directly as an AUTH_TABLE
        // position; index 3 gives AUTH_CERTIFICATE.
        config.setAuthMode(AUTH_TABLE[this.authenticationType.getSelectedIndex()]);
        // Identity comparison works because the combo was built from this same String object, so
        // choosing the preemptive entry (index 2) writes AUTH_PWD plus preemptive true.
        config.setUsePreemptiveAuthorization(this.authenticationType.getSelectedItem() == AUTH_PREEMPTIVE);

        config.setUrlReference(this.urlData.getSelectedReference());
        config.setCheckCertChain(this.checkCertificateChain.isSelected());
        config.setCheckCiphers(this.checkCiphers.isSelected());
        config.setCheckValidity(this.checkCertificateValidity.isSelected());

        // The cipher text is stored even when cipher checking is off, so it is kept for the next
        // time checking is turned on.
        config.setCiphers(this.allowedCipherSuites.getText());

        config.setTrustedSigner(this.trustedSigner.getSelectedReference());
        config.setCheckTrustedSigner(this.checkSigners.isSelected());
        config.setCheckSignersAgainstTrustStore(this.checkChainAgainstTrustStore.isSelected());

        config.adjustInterface(this.scenario);

        config.setReadTimeout(this.readTimeout.getDuration());
        config.setConnectTimeout(this.connectTimeout.getDuration());
    }

    /**
     * Binds the content of the given configuration to the gui elements
     */
    @Override
    protected void readChannelState(boolean onInit) {
        super.readChannelState(onInit);
        HttpOutboundConfig config = (HttpOutboundConfig) this.channel;

        // The same empty-entry label is passed to every reference list initialized below.
        String emptyElement = LocalizedStringRepository.get("description.ltemptygt");
        this.endpointType.selectByBoolean(config.isDynamicEndpoint());

        // Each list is filled from the scenario before the stored reference is selected; selecting
        // first would have no entries to match.
        this.urlData.initialize(this.scenario, emptyElement);
        this.urlData.selectByReference(config.getUrlReference());

        this.userCredentials.initialize(this.scenario, emptyElement);
        this.userCredentials.selectByReference(config.getUserCredentials());

        this.trustedServer.initialize(this.scenario, emptyElement);
        this.trustedServer.selectByReference(config.getTrustedServer());

        // This is the inverse of AUTH_TABLE: AUTH_PWD with the preemptive flag set gives index 2,
        // without it index 1; any other mode leaves the current selection as it is.
        switch (config.getAuthMode()) {
            case AUTH_NONE:
                this.authenticationType.setSelectedIndex(0);
                break;
            case AUTH_CERTIFICATE:
                this.authenticationType.setSelectedIndex(3);
                break;
            case AUTH_PWD:
                this.authenticationType.setSelectedIndex(config.isUsePreemptiveAuthorization() ? 2 : 1);
                break;
            default:
                break;
        }

        this.checkCertificateChain.setSelected(config.isCheckCertChain());
        this.checkCiphers.setSelected(config.isCheckCiphers());
        this.checkCertificateValidity.setSelected(config.isCheckValidity());

        this.allowedCipherSuites.setText(config.getCiphers());

        this.checkChainAgainstTrustStore.setSelected(config.isCheckSignersAgainstTrustStore());
        this.trustedSigner.initialize(this.scenario, emptyElement);
        this.trustedSigner.selectByReference(config.getTrustedSigner());
        this.checkSigners.setSelected(config.isCheckTrustedSigner());

        // setSelected does not fire ActionEvents (nor setSelectedIndex an ItemEvent when the index
        // stays), so the enable state of the cipher, signer and credential fields is applied here
        // explicitly.
        this.setCipherState();
        this.setSignerState();
        // The credentials box is enabled for every authentication mode except none, using the same
        // identity comparison as itemStateChanged.
        this.userCredentials.setEnabled(this.authenticationType.getSelectedItem() != AUTH_NONE);

        // Timeouts are loaded last and written last in writeChannelState.
        this.readTimeout.setDuration(config.getReadTimeout());
        this.connectTimeout.setDuration(config.getConnectTimeout());
    }

    /**
     * Catch the authentication mode changes
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // A selection change also fires a DESELECTED event for the old item; only the SELECTED
        // event is handled, so the check runs once per change.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            this.userCredentials.setEnabled(this.authenticationType.getSelectedItem() != AUTH_NONE);
        }

    }
}
