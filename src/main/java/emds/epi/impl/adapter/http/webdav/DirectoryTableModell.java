/*
 * Table model for editing WebDAV directory permissions, one Directory per row with name, role and
 * four access flags. setDataList copies the input and adds a root directory entry at the front
 * when none is present. The table shows one extra blank row past the data, and editing that row
 * appends a new Directory, so the list grows through cell edits.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.modell.security.Role;
import emds.util.BaseTableModel;

import java.util.ArrayList;
import java.util.List;

public class DirectoryTableModell extends BaseTableModel {

	private List<Directory> dataList = new ArrayList<Directory> ();

	public DirectoryTableModell() {
		addColumnDefinition("Name",String.class);
		addColumnDefinition("User Role",String.class);
		addColumnDefinition("Read",Boolean.class);
		addColumnDefinition("Create",Boolean.class);
		addColumnDefinition("Modify",Boolean.class);
		addColumnDefinition("Delete",Boolean.class);
	}

	/**
	 * Works on a private copy, so later changes to the caller's list do not reach the table; null
	 * gives a table holding only the created root row.
	 */
	public void setDataList(List<Directory>  data) {
		dataList.clear();
		if (data != null) {
		   dataList.addAll(data);
		}
		for (Directory dir : dataList) {
			if (dir.getName().equals(WebDAVConfig.ROOT_DIR)) {
				fireCompleteChanged();
				return;
			}
		}
		Directory root = new Directory();
		root.setName(WebDAVConfig.ROOT_DIR);
		dataList.add(0, root);
		fireCompleteChanged();
	}

	public List<Directory> getDataList() {
		return new ArrayList<Directory> (dataList);
	}

	@Override
	public int getRowCount() {
		// One more than the data size, because the trailing blank row is where new entries are
		// typed: root plus two directories gives four rows.
		return dataList != null ? dataList.size()+1  : 1;
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (row >= dataList.size()) {
			return null;
		}
		Directory dir = dataList.get(row);
		switch (column) {
		case 0:
			return dir.getName();
		case 1:
			return dir.getRole();
		case 2:
			return dir.isAllowRead();
		case 3:
			return dir.isAllowCreate();
		case 4:
			return dir.isAllowUpdate();
		case 5:
			return dir.isAllowDelete();
		default:
			return null;
		}
	}

	protected void changeRowValue(int rowIndex,
			int columnIndex, Object columnValue) {
		if (rowIndex >= dataList.size()) {
			dataList.add(new Directory());
			fireRowCreated(dataList.size()-1);
		}
		Directory dir = dataList.get(rowIndex);
		switch (columnIndex) {
		case 0:
			 dir.setName((String) columnValue);
			 break;
		case 1:
			 // The editor supplies a Role object, but only its name is stored.
			 dir.setRole(columnValue != null ? ((Role)columnValue).getName() : null);
		     break;
		case 2:
			 dir.setAllowRead((Boolean)columnValue);
		     break;
		case 3:
			 dir.setAllowCreate((Boolean)columnValue);
		     break;
		case 4:
			 dir.setAllowUpdate((Boolean)columnValue);
			 break;
		case 5:
			 dir.setAllowDelete((Boolean)columnValue);
			 break;
		default:
			break;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	public void deleteEntry(int rowIndex) {
		// Row 0 and the blank trailing row are never removed; setDataList puts a created root at
		// row 0 when the data has none.
		if (rowIndex == 0 || rowIndex >= dataList.size()) {
			return;
		}
		dataList.remove(rowIndex);
		fireRowDeleted(rowIndex);
	}
}
