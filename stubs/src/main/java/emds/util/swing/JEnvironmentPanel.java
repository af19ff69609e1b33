/* Stand-in for the integration server's designer library (host API, not part of the adapters): a chooser for a
 * landscape entry (e.g. a service URL). */
package emds.util.swing;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.util.swing.ScenarioElementComboBox.Entry;

/**
 * Chooses a landscape entry of one type: an empty entry, then the scenario's entries of that type (sorted by
 * name). Below the list it shows the selected entry's URL (from the scenario, else from the landscape directory).
 * A selected reference the scenario does not list is kept as an extra entry.
 *
 * @param <T> the entry type (e.g. URLData)
 */
public class JEnvironmentPanel<T> extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Class<T> type;

	private final JComboBox<Object> combo = new JComboBox<>();

	private final JLabel details = new JLabel(" ");

	/** The scenario the list was filled from. */
	private ProcessScenario scenario;

	/**
	 * @param type the entry type listed
	 */
	public JEnvironmentPanel(Class<T> type) {
		super(new BorderLayout(0, 2));
		this.type = type;
		setOpaque(false);
		add(combo, BorderLayout.CENTER);
		add(details, BorderLayout.SOUTH);
		combo.addActionListener(e -> showDetails());
	}

	/**
	 * Fills the list: the empty entry, then the scenario's entries of the type.
	 * @param scenario the scenario
	 * @param emptyText the text of the empty entry
	 */
	public void initialize(ProcessScenario scenario, String emptyText) {
		this.scenario = scenario;
		List<Entry> entries = new ArrayList<>();
		if (scenario != null) {
			for (Reference<T> ref : scenario.getElements(type)) {
				entries.add(new Entry(ref, ScenarioElementComboBox.labelOf(scenario, ref)));
			}
		}
		entries.sort(Comparator.comparing(e -> String.valueOf(e.label), String.CASE_INSENSITIVE_ORDER));
		DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
		model.addElement(new Entry(null, emptyText != null ? emptyText : ""));
		for (Entry e : entries) {
			model.addElement(e);
		}
		combo.setModel(model);
		combo.setSelectedIndex(0);
		showDetails();
	}

	/**
	 * Selects the entry of the reference; null selects the empty entry.
	 * @param ref the reference
	 */
	public void selectByReference(Reference<T> ref) {
		if (ref == null) {
			combo.setSelectedIndex(combo.getItemCount() > 0 ? 0 : -1);
			return;
		}
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (ref.equals(((Entry) combo.getItemAt(i)).ref)) {
				combo.setSelectedIndex(i);
				return;
			}
		}
		Entry extra = new Entry(ref, ref.getName() != null ? ref.getName() : ref.toString());
		combo.addItem(extra);
		combo.setSelectedItem(extra);
	}

	/**
	 * @return the selected reference, null for the empty entry
	 */
	@SuppressWarnings("unchecked")
	public Reference<T> getSelectedReference() {
		Object sel = combo.getSelectedItem();
		return sel instanceof Entry ? (Reference<T>) ((Entry) sel).ref : null;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		combo.setEnabled(enabled);
		details.setEnabled(enabled);
	}

	/** Shows the URL of the selected entry: from the scenario's entry, else as the landscape directory has it. */
	@SuppressWarnings("unchecked")
	private void showDetails() {
		Reference<T> ref = getSelectedReference();
		String text = " ";
		if (ref != null) {
			Object entry = scenario != null ? scenario.load(ref) : null;
			if (entry == null && type == URLData.class) {
				try {
					LandscapeDirectory directory = ServiceRegistry.getServiceInstance("LandscapeDirectory",
							LandscapeDirectory.class);
					entry = directory.getConnectionFactory((Reference<URLData>) ref, ConnectionFactory.class).getEntry();
				} catch (Exception e) {
					text = "(unknown entry: " + e.getMessage() + ")";
				}
			}
			if (entry instanceof URLData) {
				URLData data = (URLData) entry;
				text = data.getUrl() != null ? data.getUrl().toExternalForm() : "(no URL set)";
			}
		}
		details.setText(text);
	}
}
