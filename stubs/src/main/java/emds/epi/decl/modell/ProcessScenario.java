/* Stand-in for the integration server's editable process scenario (host API, not part of the adapters). */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Editable process scenario.
 */
public interface ProcessScenario extends ProcessScenarioReader {

	/**
	 * Adds a new element. An element without scenario ID gets this scenario's ID and a new ID; an
	 * element of this scenario is added (or replaced) under its own ID.
	 *
	 * @return the reference to the added element
	 */
	<T extends ModelElement> Reference<T> add(T element);

	/**
	 * Stores a modified element back into the scenario.
	 *
	 * @throws EpiBaseException when the element does not belong to this scenario
	 */
	void store(ModelElement element) throws EpiBaseException;
}
