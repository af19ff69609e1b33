/* Stand-in for the integration server's designer library (host API, not part of the adapters): a table cell
 * renderer for cells that may be empty. */
package emds.util.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a value as text and an empty cell (null, e.g. in the trailing "new entry" row) as empty text, with a
 * light background so it reads as a place to type into.
 */
public class EmptyCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value == null ? "" : value, isSelected, hasFocus, row,
				column);
		if (value == null && !isSelected) {
			c.setBackground(new Color(245, 245, 245));
		} else if (!isSelected) {
			c.setBackground(table.getBackground());
		}
		return c;
	}
}
