package emds.epi.impl.adapter.http.webdav;

import java.io.Serializable;

/**
 * One row of the WebDAV directory table: a sub-collection (or, named "&lt;ROOT&gt;", the
 * collection itself) with the role allowed to use it and its rights.
 */
public class Directory implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * name of the sub-collection; "&lt;ROOT&gt;" for the collection itself
	 */
	private String name;

	/**
	 * name of the role a user needs
	 */
	private String role;

	private boolean allowRead;

	private boolean allowCreate;

	private boolean allowUpdate;

	private boolean allowDelete;

	public Directory() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public boolean isAllowRead() {
		return allowRead;
	}

	public void setAllowRead(boolean allowRead) {
		this.allowRead = allowRead;
	}

	public boolean isAllowCreate() {
		return allowCreate;
	}

	public void setAllowCreate(boolean allowCreate) {
		this.allowCreate = allowCreate;
	}

	public boolean isAllowUpdate() {
		return allowUpdate;
	}

	public void setAllowUpdate(boolean allowUpdate) {
		this.allowUpdate = allowUpdate;
	}

	public boolean isAllowDelete() {
		return allowDelete;
	}

	public void setAllowDelete(boolean allowDelete) {
		this.allowDelete = allowDelete;
	}

	/**
	 * @return a copy of this entry (all fields are values)
	 */
	@Override
	public Directory clone() {
		try {
			return (Directory) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "Directory[" + name + ", role " + role + (allowRead ? ", read" : "") + (allowCreate ? ", create" : "")
				+ (allowUpdate ? ", update" : "") + (allowDelete ? ", delete" : "") + "]";
	}
}
