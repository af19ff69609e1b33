/*
 * Swing editor for an inbound HTTP channel's authentication, request and response messages,
 * outbound serializer and synchronous timeout. The widgets are built first, then placed in display
 * order, then filled from the channel configuration, and later written back to it. The timeout
 * panel is enabled only while a response message is selected. Choosing a response message also
 * marks the channel as synchronous when it is saved.
 */
package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.graph.FormChannelEditor;
import emds.epi.impl.adapter.stream.SerializerConfigComponent;
import emds.util.JTimingPanel;
import emds.util.LocalizedStringRepository;
import emds.util.swing.AuthenticationPanel;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Parameter configuration GUI for inbound http
 *
 *
 */
public class HttpInboundAdapterParameterGui extends FormChannelEditor {

    // GUI componentes
    private ScenarioElementComboBox<MessageType> responseMessageBox;

    private ScenarioElementComboBox<MessageType> requestMessageBox;

    private AuthenticationPanel authPanel;

    private SerializerConfigComponent serConfigComponentOutbound;

    private JTimingPanel timingPanel;

    /**
     * Appends the fields set in createComponents, so it relies on that method having run first.
     */
    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        appendComponent(LocalizedStringRepository.get("description.authentication_and_authorization"), authPanel);
        appendComponent(LocalizedStringRepository.get("description.request_message"), requestMessageBox);
        appendComponent(LocalizedStringRepository.get("description.response_message"), responseMessageBox);
        appendComponent(LocalizedStringRepository.get("description.serializer"), serConfigComponentOutbound);
        appendComponent(LocalizedStringRepository.get("description.synchronous_timeout"), timingPanel);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        responseMessageBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
        requestMessageBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
        serConfigComponentOutbound = new SerializerConfigComponent(false, SerializerMode.OUTGOING, LocalizedStringRepository.get("description.standard_behaviour_(xml_or_binary)"));
        timingPanel = new JTimingPanel();
        authPanel = new AuthenticationPanel();
        // An index above 0 enables the timeout panel, in line with readChannelState, which enables
        // it only when a response message is set. Only SELECTED events are handled, because a
        // selection change also fires a DESELECTED event for the old item.
        responseMessageBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged( ItemEvent itemEvent ) {
                if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                    timingPanel.setEnabled(responseMessageBox.getSelectedIndex() > 0);
                }
            }
        });
    }

    @Override
    protected void readChannelState(boolean onInit) {
        super.readChannelState(onInit);
        // The cast ties this editor to HttpAdapterParameterConfig channels; any other channel type
        // throws ClassCastException.
        HttpAdapterParameterConfig config = (HttpAdapterParameterConfig) channel;
        // Unlike the request box below, the response box gets an extra labelled entry for no
        // result message.
        responseMessageBox.initialize(scenario, LocalizedStringRepository.get("description.no_result_message"));
        Reference<MessageType> responseMessage = config.getResponseMessage();
        responseMessageBox.selectByReference(responseMessage);
        authPanel.init(config.getAuthMethod(), scenario, config.getRoles(), config.getTrustedSigner(),
                config.isCheckSignersAgainstTrustStore(), config.isAllowAnonymousAccess(),
                config.isCheckCertificateValidity(), config.isCheckCertificateChain());
        requestMessageBox.initialize(scenario);
        requestMessageBox.selectByReference(config.getRequestMessage());
        serConfigComponentOutbound.initialize(scenario);
        serConfigComponentOutbound.setConfig(config.getOutboundSerializer());
        timingPanel.setDuration(config.getSynchronousTimeout(), 250);
        // Mirrors the listener: without a response message the timeout panel is disabled.
        timingPanel.setEnabled(responseMessage != null);
    }

    @Override
    protected void writeChannelState() throws EpiBaseException {
        super.writeChannelState();
        HttpAdapterParameterConfig config = (HttpAdapterParameterConfig) channel;
        config.setAuthMethod(authPanel.getAuthMethod());
        config.setRoles(scenario, authPanel.getSelectedUsers());
        config.setTrustedSigner(authPanel.getTrustedSigner());
        config.setCheckSignersAgainstTrustStore(authPanel.isCheckSignesAgainstTrustStore());
        config.setAllowAnonymousAccess(authPanel.isAnonymousAccess());
        config.setCheckCertificateChain(authPanel.isCheckCertificateChain());
        config.setCheckCertificateValidity(authPanel.isCheckCertificateValidity());
        config.setRequestMessage(requestMessageBox.getSelectedReference());
        Reference<MessageType> responseMessage = responseMessageBox.getSelectedReference();
        config.setResponseMessage(responseMessage);
        // A channel is synchronous exactly when a response message is selected. The timeout is
        // stored either way, even while its panel is disabled.
        config.setSynchronous(responseMessage != null);
        config.setSynchronousTimeout(timingPanel.getDuration());
        // Standard format is set to true on every save, whatever the widgets show.
        config.setWantStandardFormat(true);
        config.setOutboundSerializer(serConfigComponentOutbound.getConfig());
    }

}
