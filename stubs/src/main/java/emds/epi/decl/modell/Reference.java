/* Stand-in for the integration server's element reference (host API, not part of the adapters): points at
 * an element of a process scenario by scenario ID, type name and ID. */
package emds.epi.decl.modell;

import java.io.Serializable;
import java.util.Objects;

/**
 * Reference to a scenario element. The type name is the simple class name of the element type (e.g.
 * "Role"). An ID of -1 (any negative ID) means the element is looked up by its name; otherwise the
 * name is only informative.
 *
 * @param <T> type of the referenced element
 */
public class Reference<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String processScenarioID;
	private final String typeName;
	private final long ID;
	private final String name;

	public Reference(String processScenarioID, String typeName, long ID, String name) {
		this.processScenarioID = processScenarioID;
		this.typeName = typeName;
		this.ID = ID;
		this.name = name;
	}

	public String getProcessScenarioID() {
		return processScenarioID;
	}

	public String getTypeName() {
		return typeName;
	}

	public long getID() {
		return ID;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return true when the element is looked up by name (negative ID)
	 */
	public boolean isByName() {
		return ID < 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Reference)) {
			return false;
		}
		Reference<?> other = (Reference<?>) obj;
		return ID == other.ID && Objects.equals(processScenarioID, other.processScenarioID)
				&& Objects.equals(typeName, other.typeName) && (ID >= 0 || Objects.equals(name, other.name));
	}

	@Override
	public int hashCode() {
		return Objects.hash(processScenarioID, typeName, ID, ID < 0 ? name : null);
	}

	@Override
	public String toString() {
		return typeName + "[" + processScenarioID + "/" + (ID >= 0 ? String.valueOf(ID) : "") + (name != null ? ":" + name : "") + "]";
	}
}
