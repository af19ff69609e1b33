/* Stand-in for the integration server's designer (host API, not part of the adapters): an editable table of
 * parameters (name, type, usage, required, description). */
package emds.epi.graph.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTable;

import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.PropertyTypes;

/**
 * A panel with an editable parameter table: name, type, usage pattern (only shown when more than one is allowed),
 * required flag and description, plus buttons to add and remove rows. Rows without a name are left out of
 * {@link #getProperties()}.
 */
public class PropertiesPanelDescriptor {

	private static final String[] COLUMNS = { "Name", "Type", "Usage", "Required", "Description" };

	private static final int COL_NAME = 0;
	private static final int COL_TYPE = 1;
	private static final int COL_USAGE = 2;
	private static final int COL_REQUIRED = 3;
	private static final int COL_DESCRIPTION = 4;

	private final BaseType[] types;

	private final UsagePattern[] usages;

	private final boolean editable;

	private final List<Row> rows = new ArrayList<>();

	private final RowModel model = new RowModel();

	private final JXTable table = new JXTable(model);

	private final JPanel panel = new JPanel(new BorderLayout());

	private final JScrollPane scroll;

	private int minRowCount = 3;

	/**
	 * Creates the table.
	 * @param title the panel title, null for none
	 * @param types the types offered, null for all
	 * @param usages the usage patterns offered, null for all
	 * @param editable whether rows can be added, removed and edited
	 */
	public PropertiesPanelDescriptor(String title, BaseType[] types, UsagePattern[] usages, boolean editable) {
		this.types = types != null && types.length > 0 ? types.clone() : PropertyTypes.values();
		this.usages = usages != null && usages.length > 0 ? usages.clone() : UsagePattern.values();
		this.editable = editable;

		table.setSortable(false);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setVisibleRowCount(5);
		table.setColumnControlVisible(false);
		table.setTerminateEditOnFocusLost(true);

		JComboBox<BaseType> typeBox = new JComboBox<>(this.types);
		typeBox.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, typeName(value), index, isSelected, cellHasFocus);
			}
		});
		TableColumn typeColumn = table.getColumnModel().getColumn(COL_TYPE);
		typeColumn.setCellEditor(new DefaultCellEditor(typeBox));
		typeColumn.setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void setValue(Object value) {
				super.setValue(typeName(value));
			}
		});
		table.getColumnModel().getColumn(COL_USAGE).setCellEditor(new DefaultCellEditor(new JComboBox<>(this.usages)));
		if (this.usages.length == 1) {
			table.getColumnExt(COLUMNS[COL_USAGE]).setVisible(false);
		}
		table.getColumnExt(COLUMNS[COL_REQUIRED]).setMaxWidth(80);

		scroll = new JScrollPane(table);
		if (title != null) {
			panel.setBorder(BorderFactory.createTitledBorder(title));
		}
		panel.add(scroll, BorderLayout.CENTER);
		if (editable) {
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
			JButton add = new JButton("Add");
			add.addActionListener(e -> addRow());
			JButton remove = new JButton("Remove");
			remove.addActionListener(e -> removeSelectedRows());
			buttons.add(add);
			buttons.add(remove);
			panel.add(buttons, BorderLayout.SOUTH);
		}
		updateMinimumSize();
	}

	/**
	 * Shows a parameter list (copied; the list itself is not changed by the table).
	 * @param properties the parameters, may be null
	 */
	public void setProperties(List<Parameter> properties) {
		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}
		rows.clear();
		if (properties != null) {
			for (Parameter p : properties) {
				Row r = new Row();
				r.name = p.getName();
				r.type = p.getType();
				r.usage = p.getUsagePattern();
				r.required = p.isRequired();
				r.description = p.getDescription();
				r.original = p;
				rows.add(r);
			}
		}
		model.fireTableDataChanged();
	}

	/**
	 * @return a new list of the parameters in the table (rows without a name left out); never null
	 */
	public List<Parameter> getProperties() {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		List<Parameter> result = new ArrayList<>();
		for (Row r : rows) {
			String name = r.name == null ? "" : r.name.trim();
			if (name.isEmpty()) {
				continue;
			}
			Parameter p = new Parameter(name, r.type, r.usage, r.required, r.description);
			if (r.original != null && r.original.getMessageType() != null && r.type == r.original.getType()) {
				p.setMessageType(r.original.getMessageType());
			}
			result.add(p);
		}
		return result;
	}

	/**
	 * @return the panel holding the table
	 */
	public JComponent getPanelComponent() {
		return panel;
	}

	/**
	 * @param count the least number of rows the table area shows
	 */
	public void setMinRowCount(int count) {
		this.minRowCount = count;
		updateMinimumSize();
	}

	/**
	 * @param count the number of rows the table area shows by default
	 */
	public void setVisibleRowCount(int count) {
		table.setVisibleRowCount(count);
		updateMinimumSize();
	}

	/**
	 * Adds an empty row (first allowed type and usage) and starts editing its name.
	 */
	void addRow() {
		Row r = new Row();
		r.name = "";
		r.type = Arrays.asList(types).contains(PropertyTypes.STRING) ? PropertyTypes.STRING : types[0];
		r.usage = usages[0];
		rows.add(r);
		int index = rows.size() - 1;
		model.fireTableRowsInserted(index, index);
		table.getSelectionModel().setSelectionInterval(index, index);
		table.editCellAt(index, COL_NAME);
	}

	/**
	 * Removes the selected rows.
	 */
	void removeSelectedRows() {
		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}
		int[] selected = table.getSelectedRows();
		for (int i = selected.length - 1; i >= 0; i--) {
			int index = table.convertRowIndexToModel(selected[i]);
			rows.remove(index);
			model.fireTableRowsDeleted(index, index);
		}
	}

	private void updateMinimumSize() {
		int height = table.getRowHeight() * minRowCount + table.getTableHeader().getPreferredSize().height + 4;
		scroll.setMinimumSize(new Dimension(100, height));
		Dimension pref = scroll.getPreferredSize();
		if (pref.height < height) {
			scroll.setPreferredSize(new Dimension(pref.width, height));
		}
	}

	private static Object typeName(Object value) {
		return value instanceof BaseType ? ((BaseType) value).getTypename() : value;
	}

	/** One table row. */
	private static final class Row {
		String name;
		BaseType type;
		UsagePattern usage;
		boolean required;
		String description;
		/** the parameter the row was read from, if any */
		Parameter original;
	}

	/** The table model over the rows. */
	private final class RowModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			switch (column) {
			case COL_TYPE:
				return BaseType.class;
			case COL_USAGE:
				return UsagePattern.class;
			case COL_REQUIRED:
				return Boolean.class;
			default:
				return String.class;
			}
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return editable;
		}

		@Override
		public Object getValueAt(int row, int column) {
			Row r = rows.get(row);
			switch (column) {
			case COL_NAME:
				return r.name;
			case COL_TYPE:
				return r.type;
			case COL_USAGE:
				return r.usage;
			case COL_REQUIRED:
				return r.required;
			default:
				return r.description;
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			Row r = rows.get(row);
			switch (column) {
			case COL_NAME:
				r.name = (String) value;
				break;
			case COL_TYPE:
				if (value != null) {
					r.type = (BaseType) value;
				}
				break;
			case COL_USAGE:
				if (value != null) {
					r.usage = (UsagePattern) value;
				}
				break;
			case COL_REQUIRED:
				r.required = Boolean.TRUE.equals(value);
				break;
			default:
				r.description = (String) value;
				break;
			}
			fireTableCellUpdated(row, column);
		}
	}
}
