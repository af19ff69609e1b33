/* Stand-in for the integration server's designer library (host API, not part of the adapters): a combo box over
 * the scenario's credentials of one kind. */
package emds.util.swing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.util.swing.ScenarioElementComboBox.Entry;

/**
 * Lists the scenario's credentials of one kind (sorted by name) after an empty entry, and reads the selection back
 * as a name based reference (null for the empty entry). A selected reference the scenario does not list is kept as
 * an extra entry.
 */
public class JSecurityComboBox extends JComboBox<Object> {

	private static final long serialVersionUID = 1L;

	private final CredentialType credentialType;

	/**
	 * @param credentialType the kind of credentials listed
	 */
	public JSecurityComboBox(CredentialType credentialType) {
		this.credentialType = credentialType;
	}

	/**
	 * Fills the list: the empty entry, then the scenario's credentials of this kind.
	 * @param scenario the scenario
	 * @param emptyText the text of the empty entry
	 */
	public void initialize(ProcessScenario scenario, String emptyText) {
		List<Entry> entries = new ArrayList<>();
		if (scenario != null) {
			for (Reference<Credential> ref : scenario.getElements(Credential.class)) {
				Credential credential = scenario.load(ref);
				if (credential != null && (credentialType == null || credentialType == credential.getCredentialType())) {
					entries.add(new Entry(credential.getNamedReference(), credential.getName()));
				}
			}
		}
		entries.sort(Comparator.comparing(e -> String.valueOf(e.label), String.CASE_INSENSITIVE_ORDER));
		DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
		model.addElement(new Entry(null, emptyText != null ? emptyText : ""));
		for (Entry e : entries) {
			model.addElement(e);
		}
		setModel(model);
		setSelectedIndex(0);
	}

	/**
	 * Selects the entry of the reference; null selects the empty entry.
	 * @param ref the credential reference
	 */
	public void selectByReference(NamedReference<Credential> ref) {
		if (ref == null) {
			setSelectedIndex(getItemCount() > 0 ? 0 : -1);
			return;
		}
		for (int i = 0; i < getItemCount(); i++) {
			if (ref.equals(((Entry) getItemAt(i)).ref)) {
				setSelectedIndex(i);
				return;
			}
		}
		Entry extra = new Entry(ref, ref.getName() + " (?)");
		addItem(extra);
		setSelectedItem(extra);
	}

	/**
	 * @return the selected credential reference, null for the empty entry
	 */
	@SuppressWarnings("unchecked")
	public NamedReference<Credential> getSelectedReference() {
		Object sel = getSelectedItem();
		return sel instanceof Entry ? (NamedReference<Credential>) ((Entry) sel).ref : null;
	}
}
