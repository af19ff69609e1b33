/* Stand-in for the integration server's designer library (host API, not part of the adapters): a combo box over
 * fixed strings. */
package emds.util.swing;

import javax.swing.JComboBox;

/**
 * A combo box over a fixed list of strings. It keeps the very String instances it was given, so a selection can be
 * compared with ==. Two-entry lists double as a boolean choice (index 1 = true).
 */
public class JStringComboBox extends JComboBox<String> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param items the entries, in display order
	 */
	public JStringComboBox(String[] items) {
		super(items);
	}

	/**
	 * @return true when the second entry (index 1) is selected
	 */
	public boolean getBooleanVal() {
		return getSelectedIndex() == 1;
	}

	/**
	 * Selects the second entry for true, the first for false.
	 * @param value the value
	 */
	public void selectByBoolean(boolean value) {
		setSelectedIndex(value ? 1 : 0);
	}
}
