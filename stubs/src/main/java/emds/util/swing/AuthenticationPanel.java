/* Stand-in for the integration server's designer library (host API, not part of the adapters): the
 * authentication and authorization settings of an inbound channel. */
package emds.util.swing;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.modell.security.Role;
import emds.util.swing.ScenarioElementComboBox.Entry;

/**
 * Authentication method (none, user/password, client certificate), the roles allowed to call (multi-selection of
 * the scenario's roles), and the certificate settings (trusted signer and the four checks, enabled for the
 * certificate method).
 */
public class AuthenticationPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** No authentication (the value the servlet engine reads as "anonymous"). */
	public static final int AUTH_NONE = 0;

	/** Client certificate authentication. */
	public static final int AUTH_CERTIFICATE = 2;

	private static final String[] METHODS = { "No authentication", "User/password (HTTP basic)",
			"Client certificate" };

	private final JComboBox<String> method = new JComboBox<>(METHODS);

	private final DefaultListModel<Entry> roleModel = new DefaultListModel<>();

	private final JList<Entry> roles = new JList<>(roleModel);

	private final JSecurityComboBox trustedSigner = new JSecurityComboBox(CredentialType.TRUSTED_SERVER);

	private final JCheckBox checkSigners = new JCheckBox("Check signers against trust store");

	private final JCheckBox anonymousAccess = new JCheckBox("Allow anonymous certificates");

	private final JCheckBox checkValidity = new JCheckBox("Check certificate validity");

	private final JCheckBox checkChain = new JCheckBox("Check certificate chain");

	/**
	 * Creates the panel (empty until {@link #init}).
	 */
	public AuthenticationPanel() {
		super(new BorderLayout());
		setOpaque(false);
		roles.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		roles.setVisibleRowCount(4);
		JFormPane form = new JFormPane("right:pref, 4dlu, fill:pref:grow", "");
		form.appendComponent("Method", method);
		form.appendComponent("Roles", new JScrollPane(roles));
		form.appendComponent("Trusted signer", trustedSigner);
		form.appendComponent("", checkSigners);
		form.appendComponent("", anonymousAccess);
		form.appendComponent("", checkValidity);
		form.appendComponent("", checkChain);
		add(form, BorderLayout.CENTER);
		method.addActionListener(e -> updateEnabled());
		updateEnabled();
	}

	/**
	 * Shows the settings; the role list and the signer list are filled from the scenario.
	 * @param authMethod the method (AUTH_NONE, 1 = HTTP basic, AUTH_CERTIFICATE)
	 * @param scenario the scenario
	 * @param selectedRoles the roles allowed, may be null
	 * @param signer the trusted signer, may be null
	 * @param checkSignersAgainstTrustStore check the signers against the trust store
	 * @param allowAnonymousAccess grant access to anonymous certificates
	 * @param checkCertificateValidity check the certificate's validity
	 * @param checkCertificateChain check the certificate chain
	 */
	public void init(int authMethod, ProcessScenario scenario, Set<NamedReference<Role>> selectedRoles,
			NamedReference<Credential> signer, boolean checkSignersAgainstTrustStore, boolean allowAnonymousAccess,
			boolean checkCertificateValidity, boolean checkCertificateChain) {
		method.setSelectedIndex(authMethod >= 0 && authMethod < METHODS.length ? authMethod : AUTH_NONE);

		List<Entry> entries = new ArrayList<>();
		Set<NamedReference<Role>> listed = new HashSet<>();
		if (scenario != null) {
			for (Reference<Role> ref : scenario.getElements(Role.class)) {
				Role role = scenario.load(ref);
				if (role != null) {
					entries.add(new Entry(role.getNamedReference(), role.getName()));
					listed.add(role.getNamedReference());
				}
			}
		}
		if (selectedRoles != null) {
			// roles the scenario does not list any more stay selectable, so they are not lost
			for (NamedReference<Role> ref : selectedRoles) {
				if (ref != null && !listed.contains(ref)) {
					entries.add(new Entry(ref, ref.getName() + " (?)"));
				}
			}
		}
		entries.sort(Comparator.comparing(e -> String.valueOf(e.label), String.CASE_INSENSITIVE_ORDER));
		roleModel.clear();
		roles.clearSelection();
		for (Entry e : entries) {
			roleModel.addElement(e);
		}
		if (selectedRoles != null) {
			for (int i = 0; i < roleModel.size(); i++) {
				if (selectedRoles.contains(roleModel.get(i).ref)) {
					roles.addSelectionInterval(i, i);
				}
			}
		}

		trustedSigner.initialize(scenario, "<none>");
		trustedSigner.selectByReference(signer);
		checkSigners.setSelected(checkSignersAgainstTrustStore);
		anonymousAccess.setSelected(allowAnonymousAccess);
		checkValidity.setSelected(checkCertificateValidity);
		checkChain.setSelected(checkCertificateChain);
		updateEnabled();
	}

	/**
	 * @return the selected method (AUTH_NONE, 1 = HTTP basic, AUTH_CERTIFICATE)
	 */
	public int getAuthMethod() {
		return Math.max(AUTH_NONE, method.getSelectedIndex());
	}

	/**
	 * @return a new set of the selected roles (empty when none)
	 */
	@SuppressWarnings("unchecked")
	public Set<NamedReference<Role>> getSelectedUsers() {
		Set<NamedReference<Role>> result = new HashSet<>();
		for (Entry e : roles.getSelectedValuesList()) {
			result.add((NamedReference<Role>) e.ref);
		}
		return result;
	}

	/**
	 * @return the trusted signer, null when none
	 */
	public NamedReference<Credential> getTrustedSigner() {
		return trustedSigner.getSelectedReference();
	}

	/**
	 * @return whether signers are checked against the trust store
	 */
	public boolean isCheckSignesAgainstTrustStore() {
		return checkSigners.isSelected();
	}

	/**
	 * @return whether anonymous certificates are granted access
	 */
	public boolean isAnonymousAccess() {
		return anonymousAccess.isSelected();
	}

	/**
	 * @return whether the certificate chain is checked
	 */
	public boolean isCheckCertificateChain() {
		return checkChain.isSelected();
	}

	/**
	 * @return whether the certificate validity is checked
	 */
	public boolean isCheckCertificateValidity() {
		return checkValidity.isSelected();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		method.setEnabled(enabled);
		updateEnabled();
	}

	/** Roles apply to any authenticating method, the certificate settings to the certificate method. */
	private void updateEnabled() {
		boolean on = isEnabled();
		int m = method.getSelectedIndex();
		roles.setEnabled(on && m != AUTH_NONE);
		boolean cert = on && m == AUTH_CERTIFICATE;
		trustedSigner.setEnabled(cert);
		checkSigners.setEnabled(cert);
		anonymousAccess.setEnabled(cert);
		checkValidity.setEnabled(cert);
		checkChain.setEnabled(cert);
	}
}
