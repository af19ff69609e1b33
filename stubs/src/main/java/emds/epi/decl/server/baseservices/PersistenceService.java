/* Stand-in for the integration server's scenario persistence (host API, not part of the adapters). */
package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;

/**
 * Access to the deployed process scenarios (service "PersistenceService").
 */
public interface PersistenceService {

	/**
	 * @return the scenario with this id
	 * @throws EpiBaseException when there is none
	 */
	ProcessScenarioReader getProcessScenarioReader(String processScenarioId) throws EpiBaseException;
}
