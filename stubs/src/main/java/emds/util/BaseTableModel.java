/* Stand-in for the integration server's designer library (host API, not part of the adapters): a table model with
 * declared columns and an edit hook. */
package emds.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model whose columns are declared with {@link #addColumnDefinition}; edits go to
 * {@link #changeRowValue(int, int, Object)}.
 */
public abstract class BaseTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final List<String> columnNames = new ArrayList<>();

	private final List<Class<?>> columnTypes = new ArrayList<>();

	/**
	 * Declares the next column.
	 * @param name the column name
	 * @param type the column class (Boolean columns render as check boxes)
	 */
	protected void addColumnDefinition(String name, Class<?> type) {
		columnNames.add(name);
		columnTypes.add(type);
	}

	/**
	 * Applies an edited value to the model's data.
	 * @param row the row (may be the row after the last entry, which then creates an entry)
	 * @param column the column
	 * @param value the new value
	 */
	protected abstract void changeRowValue(int row, int column, Object value);

	@Override
	public int getColumnCount() {
		return columnNames.size();
	}

	@Override
	public String getColumnName(int column) {
		return columnNames.get(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return columnTypes.get(column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		changeRowValue(row, column, value);
		if (row < getRowCount()) {
			fireTableRowsUpdated(row, row);
		}
	}

	/**
	 * Tells the listeners that all rows changed (the columns stay).
	 */
	protected void fireCompleteChanged() {
		fireTableDataChanged();
	}

	/**
	 * Tells the listeners that a row was inserted.
	 * @param row the new row
	 */
	protected void fireRowCreated(int row) {
		fireTableRowsInserted(row, row);
	}

	/**
	 * Tells the listeners that a row was removed.
	 * @param row the removed row
	 */
	protected void fireRowDeleted(int row) {
		fireTableRowsDeleted(row, row);
	}
}
