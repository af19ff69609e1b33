/*
 * Provides the Swing editor form for the OrcInterLink inbound channel configuration.
 * createComponents builds the authentication panel, processing-mode combo box, timeout panel and
 * parameter table, and layoutComponents places them. readChannelState and writeChannelState move
 * values between these widgets and the OrcInterLinkInboundConfig behind the inherited channel
 * field. Writing also prepares the scenario's service interface for the default operation from the
 * edited parameters.
 */
package emds.epi.impl.adapter.orcinterlink;

import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.graph.FormChannelEditor;
import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.util.JTimingPanel;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.swing.AuthenticationPanel;
import emds.util.swing.JStringComboBox;
import emds.util.type.PropertyTypes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class OrcInterLinkInboundGUI extends FormChannelEditor
{
	
	private PropertiesPanelDescriptor propPanel;
	private AuthenticationPanel authPanel;
	private JStringComboBox synchronous;
	private JTimingPanel synchronousTimeout;
	
	/**
	 * The combo box holds these two labels with the asynchronous one first, so index 1 means
	 * synchronous; the mode flag is stored by matching the MODE_SYNCHRON constant.
	 */
	final static String MODE_SYNCHRON ="request/response (synchronous processing)";
	final static String MODE_ASYNCHRON="request (asynchronous processing)";

	/**
	 * create layout
	 */
	protected FormLayout createFromLayout() {
		return new FormLayout("right:pref, 4dlu, fill:pref:grow",""); //$NON-NLS-1$
	}

	/**
	 * set components to layout
	 */
	@Override
	protected void layoutComponents() {
		// propPanel and the other fields are dereferenced here, so createComponents must already
		// have run.
		super.layoutComponents();
		appendComponent(LocalizedStringRepository.get("description.authentication_and_authorization"), authPanel);
		appendGap();
		appendComponent(LocalizedStringRepository.get("description.mode"),synchronous);
		appendComponent("Timeout",synchronousTimeout);
		appendGap();
		propPanel.setMinRowCount(10);
		propPanel.setVisibleRowCount(10);
		appendComponent("", propPanel.getPanelComponent());
		appendGap();
	}
	
	/** 
	 * create components of the GUI
	 */
	@Override
	protected void createComponents() 
	{
		super.createComponents();
		propPanel= new PropertiesPanelDescriptor( null, PropertyTypes.values(), null, true );
		authPanel= new AuthenticationPanel();
		synchronous= new JStringComboBox(new String[]{MODE_ASYNCHRON,MODE_SYNCHRON});
		synchronousTimeout= new JTimingPanel();
		
		// the timeout only applies to synchronous processing
		synchronous.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only index 1, the synchronous mode, enables the timeout panel.
				synchronousTimeout.setEnabled(synchronous.getSelectedIndex()==1);
			}
		});
	}
	
	@Override
	protected void readChannelState(boolean onInit)
	{
		super.readChannelState(onInit);
		OrcInterLinkInboundConfig config= (OrcInterLinkInboundConfig) channel;
		propPanel.setProperties(config.getParameters());
		authPanel.init(config.getAuthMethod(), scenario, config.getRoles(), config.getTrustedSigner(), config.isCheckSignersAgainstTrustStore(), config.isAllowAnonymousAccess(), config.isCheckCertificateValidity(), config.isCheckCertificateChain());
		// The stored boolean is mapped back to one of the two mode labels.
		synchronous.setSelectedItem(config.isSynchronous()?MODE_SYNCHRON:MODE_ASYNCHRON);
		synchronousTimeout.setDuration(config.getSynchronousTimeout(), 250);
	}

	@Override
	protected void writeChannelState() throws EpiBaseException
	{
		 super.writeChannelState();
		 OrcInterLinkInboundConfig config= (OrcInterLinkInboundConfig) channel;
		 // The parameters are read from propPanel here and again for prepareInterface, so both get
		 // the table's current content.
		 config.setParameters(propPanel.getProperties());
		 // The timeout duration is stored whichever mode is selected.
		 config.setSynchronousTimeout(synchronousTimeout.getDuration());
		 config.setRoles(scenario, authPanel.getSelectedUsers());
		 config.setAuthMethod(authPanel.getAuthMethod());
		 config.setTrustedSigner(authPanel.getTrustedSigner());
		 config.setCheckSignersAgainstTrustStore(authPanel.isCheckSignesAgainstTrustStore());
		 config.setAllowAnonymousAccess(authPanel.isAnonymousAccess());
		 config.setCheckCertificateChain(authPanel.isCheckCertificateChain());
		 config.setCheckCertificateValidity(authPanel.isCheckCertificateValidity());
		 // The flag is true only when the selected item is the MODE_SYNCHRON constant, compared by
		 // reference with ==, the same object placed in the combo box in createComponents.
		 config.setSynchronous(synchronous.getSelectedItem()==MODE_SYNCHRON);
		 
		 // The service interface is prepared after every configuration field is written, from the
		 // default operation and the parameter list just edited.
		 ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(scenario);
		 interfaceHelper.prepareInterface(config.getDefaultOperation(), propPanel.getProperties());
	}

	
}
