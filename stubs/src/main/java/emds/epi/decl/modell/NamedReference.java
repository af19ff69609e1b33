/* Stand-in for the integration server's named reference (host API, not part of the adapters): points at an
 * element (role, credential) by scenario ID and name; the name may be an alias. */
package emds.epi.decl.modell;

import java.io.Serializable;
import java.util.Objects;

/**
 * Name based reference. The scenario ID "RUNTIME" names server level elements (not of a scenario).
 *
 * @param <T> type of the referenced element
 */
public class NamedReference<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String scenarioID;
	private final String name;

	public NamedReference(String scenarioID, String name) {
		this.scenarioID = scenarioID;
		this.name = name;
	}

	public String getScenarioID() {
		return scenarioID;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof NamedReference)) {
			return false;
		}
		NamedReference<?> other = (NamedReference<?>) obj;
		return Objects.equals(scenarioID, other.scenarioID) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(scenarioID, name);
	}

	@Override
	public String toString() {
		return name;
	}
}
