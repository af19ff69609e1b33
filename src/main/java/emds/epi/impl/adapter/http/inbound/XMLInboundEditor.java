package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.graph.FormChannelEditor;
import emds.util.JTimingPanel;
import emds.util.LocalizedStringRepository;
import emds.util.swing.AuthenticationPanel;

/**
 * this editor is the front end for xml inbound connections
 * 
 */
public class XMLInboundEditor extends FormChannelEditor {
	/** authentication method for this service */
	private AuthenticationPanel authPanel;
	/** the timeout panel for the process */
	private JTimingPanel timingPanel;

	/**
	 * arrange the stuff
	 */
	@Override
	protected void layoutComponents() {
		// Inherited rows come first, then authentication, then the timeout.
		super.layoutComponents();
		appendComponent(LocalizedStringRepository.get("description.authentication_and_authorization"), authPanel);//$NON-NLS-1$
		appendComponent(LocalizedStringRepository.get("description.synchronous_timeout"), timingPanel);//$NON-NLS-1$
	}

	/**
	 * create the components
	 */
	@Override
	protected void createComponents() {
		// Both panels are dereferenced without null checks in layoutComponents, readChannelState
		// and writeChannelState.
		super.createComponents();
		authPanel = new AuthenticationPanel();
		timingPanel = new JTimingPanel();
	}

	/**
	 * initialize the values from the scenario
	 */
	@Override
	protected void readChannelState(boolean onInit) {
		super.readChannelState(onInit);
		// Any HttpAdapterConfigBase subclass can be edited here; other channel types throw
		// ClassCastException.
		HttpAdapterConfigBase config = (HttpAdapterConfigBase) channel;
		// init takes the settings by position, so the arguments must stay in this order;
		// writeChannelState reads each one back from the panel.
		authPanel.init(config.getAuthMethod(), scenario, config.getRoles(),
				config.getTrustedSigner(), config
						.isCheckSignersAgainstTrustStore(), config
						.isAllowAnonymousAccess(), config
						.isCheckCertificateValidity(), config
						.isCheckCertificateChain());
		// the timing
		timingPanel.setDuration(config.getSynchronousTimeout(), 250);
	}

	/**
	 * write the values into the channel
	 */
	@Override
	protected void writeChannelState() throws EpiBaseException {
		// Inherited values are written before the XML-specific ones.
		super.writeChannelState();
		HttpAdapterConfigBase config = (HttpAdapterConfigBase) channel;
		// the xml interface has a request response synchronous communication
		// per design
		config.setSynchronous(true);
		// store the timeout
		config.setSynchronousTimeout(timingPanel.getDuration());
		// This mirrors readChannelState: a setting read into the panel but not written back here
		// would lose the user's change.
		config.setRoles(scenario, authPanel.getSelectedUsers());
		config.setAuthMethod(authPanel.getAuthMethod());
		config.setTrustedSigner(authPanel.getTrustedSigner());
		config.setCheckSignersAgainstTrustStore(authPanel
				.isCheckSignesAgainstTrustStore());
		config.setAllowAnonymousAccess(authPanel.isAnonymousAccess());
		config.setCheckCertificateChain(authPanel.isCheckCertificateChain());
		config.setCheckCertificateValidity(authPanel
				.isCheckCertificateValidity());
	}


}
