/* Stand-in for the integration server's designer library (host API, not part of the adapters): a combo box over
 * the scenario's elements of one type. */
package emds.util.swing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;

/**
 * Lists the elements of one type of a scenario (sorted by name). With an empty text, index 0 is the empty entry,
 * whose selection reads back as null. A selected reference that the scenario does not list is kept as an extra
 * entry, so reading and writing back never loses it.
 *
 * @param <T> the element type
 */
public class ScenarioElementComboBox<T> extends JComboBox<Object> {

	private static final long serialVersionUID = 1L;

	private final Class<T> type;

	/** The empty entry, or null when the list has none. */
	private Entry emptyEntry;

	/**
	 * @param type the element type listed
	 */
	public ScenarioElementComboBox(Class<T> type) {
		this.type = type;
	}

	/**
	 * Fills the list with the scenario's elements, without an empty entry.
	 * @param scenario the scenario
	 */
	public void initialize(ProcessScenario scenario) {
		initialize(scenario, null);
	}

	/**
	 * Fills the list with an empty entry (first) and the scenario's elements.
	 * @param scenario the scenario
	 * @param emptyText the text of the empty entry; null for no empty entry
	 */
	public void initialize(ProcessScenario scenario, String emptyText) {
		List<Entry> entries = new ArrayList<>();
		if (scenario != null) {
			for (Reference<T> ref : scenario.getElements(type)) {
				entries.add(new Entry(ref, labelOf(scenario, ref)));
			}
		}
		entries.sort(Comparator.comparing(e -> e.label, String.CASE_INSENSITIVE_ORDER));
		DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
		emptyEntry = emptyText != null ? new Entry(null, emptyText) : null;
		if (emptyEntry != null) {
			model.addElement(emptyEntry);
		}
		for (Entry e : entries) {
			model.addElement(e);
		}
		setModel(model);
		setSelectedIndex(model.getSize() > 0 && emptyEntry != null ? 0 : -1);
	}

	/**
	 * Selects the entry of the reference; null selects the empty entry (or nothing).
	 * @param ref the reference
	 */
	public void selectByReference(Reference<T> ref) {
		if (ref == null) {
			setSelectedIndex(emptyEntry != null ? 0 : -1);
			return;
		}
		for (int i = 0; i < getItemCount(); i++) {
			Entry e = (Entry) getItemAt(i);
			if (ref.equals(e.ref)) {
				setSelectedIndex(i);
				return;
			}
		}
		Entry extra = new Entry(ref, (ref.getName() != null ? ref.getName() : ref.toString()) + " (?)");
		addItem(extra);
		setSelectedItem(extra);
	}

	/**
	 * @return the selected reference, null for the empty entry or no selection
	 */
	@SuppressWarnings("unchecked")
	public Reference<T> getSelectedReference() {
		Object sel = getSelectedItem();
		return sel instanceof Entry ? (Reference<T>) ((Entry) sel).ref : null;
	}

	/**
	 * @return the display name of an element: the reference's name, else the element's text
	 */
	static String labelOf(ProcessScenario scenario, Reference<?> ref) {
		if (ref.getName() != null) {
			return ref.getName();
		}
		Object element = scenario.load(ref);
		return element != null ? element.toString() : ref.toString();
	}

	/**
	 * An entry of the list: a reference (null for the empty entry) and its text.
	 */
	static final class Entry {

		final Object ref;

		final String label;

		Entry(Object ref, String label) {
			this.ref = ref;
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}
}
