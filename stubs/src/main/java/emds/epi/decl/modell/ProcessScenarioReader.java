/* Stand-in for the integration server's read view of a process scenario (host API, not part of the
 * adapters). */
package emds.epi.decl.modell;

import java.util.List;

/**
 * Read access to the elements of a process scenario.
 */
public interface ProcessScenarioReader {

	/**
	 * @return the ID of the scenario
	 */
	String getID();

	/**
	 * @return the display name of the scenario (not its ID)
	 */
	String getName();

	/**
	 * Loads a referenced element.
	 *
	 * @return the element, or null when the reference is null or names no element of this scenario
	 */
	<T> T load(Reference<T> ref);

	/**
	 * Lists the references of all elements of the given type (subclasses included).
	 */
	<T> List<Reference<T>> getElements(Class<T> type);
}
