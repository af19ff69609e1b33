package emds.epi.impl.adapter.stream;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * A small name/value table bound to a live settings map (of a serializer or stream step config). Every edit is
 * written through to the map at once; rows without a name are not put into the map.
 */
class SettingsTable extends JPanel {

	private static final long serialVersionUID = 1L;

	private final List<String[]> rows = new ArrayList<>();

	private final Model model = new Model();

	private final JTable table = new JTable(model);

	private final JButton add = new JButton("Add setting");

	private final JButton remove = new JButton("Remove setting");

	/** The bound map, null when nothing is shown. */
	private Map<String, String> map;

	SettingsTable() {
		super(new BorderLayout());
		setOpaque(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setPreferredScrollableViewportSize(new Dimension(250, table.getRowHeight() * 3));
		add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		buttons.setOpaque(false);
		buttons.add(add);
		buttons.add(remove);
		add(buttons, BorderLayout.SOUTH);
		add.addActionListener(e -> {
			rows.add(new String[] { "", "" });
			int row = rows.size() - 1;
			model.fireTableRowsInserted(row, row);
			table.editCellAt(row, 0);
		});
		remove.addActionListener(e -> {
			stopEditing();
			int row = table.getSelectedRow();
			if (row >= 0) {
				rows.remove(row);
				model.fireTableRowsDeleted(row, row);
				writeThrough();
			}
		});
		updateEnabled();
	}

	/**
	 * Shows (and from now on edits) a settings map.
	 * @param settings the live map, null to show nothing
	 */
	void bind(Map<String, String> settings) {
		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}
		map = settings;
		rows.clear();
		if (settings != null) {
			for (Map.Entry<String, String> e : settings.entrySet()) {
				rows.add(new String[] { e.getKey(), e.getValue() });
			}
		}
		model.fireTableDataChanged();
		updateEnabled();
	}

	/** Ends a running cell edit, so its value reaches the map. */
	void stopEditing() {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateEnabled();
	}

	private void updateEnabled() {
		boolean on = isEnabled() && map != null;
		table.setEnabled(on);
		add.setEnabled(on);
		remove.setEnabled(on);
	}

	private void writeThrough() {
		if (map == null) {
			return;
		}
		map.clear();
		for (String[] r : rows) {
			String key = r[0] == null ? "" : r[0].trim();
			if (!key.isEmpty()) {
				map.put(key, r[1] == null ? "" : r[1]);
			}
		}
	}

	/** The table model over the rows. */
	private final class Model extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			return column == 0 ? "Setting" : "Value";
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return map != null;
		}

		@Override
		public Object getValueAt(int row, int column) {
			return rows.get(row)[column];
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			rows.get(row)[column] = value == null ? "" : value.toString();
			fireTableCellUpdated(row, column);
			writeThrough();
		}
	}
}
