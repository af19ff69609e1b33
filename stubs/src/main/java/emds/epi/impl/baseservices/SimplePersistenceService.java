/* Stand-in for the integration server's scenario persistence (host API, not part of the adapters):
 * the scenarios the example host or a test adds, kept in memory by id. */
package emds.epi.impl.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.server.baseservices.PersistenceService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory PersistenceService: scenarios by id.
 */
public class SimplePersistenceService implements PersistenceService {

	private final Map<String, ProcessScenarioReader> scenarios = new ConcurrentHashMap<>();

	/**
	 * Adds (or replaces) the scenario with this id.
	 */
	public void addProcessScenario(String processScenarioId, ProcessScenarioReader scenario) {
		scenarios.put(processScenarioId, scenario);
	}

	@Override
	public ProcessScenarioReader getProcessScenarioReader(String processScenarioId) throws EpiBaseException {
		ProcessScenarioReader scenario = processScenarioId == null ? null : scenarios.get(processScenarioId);
		if (scenario == null) {
			throw new TechnicalException("process scenario not found: " + processScenarioId, false);
		}
		return scenario;
	}
}
