/* Stand-in for the integration server's designer editor service (host API, not part of the adapters). */
package emds.epi.decl.server.baseservices;

import emds.epi.decl.modell.ProcessScenarioReader;

/**
 * Designer-side service (service "EditorService").
 */
public interface EditorService {

	/**
	 * @return the scenario being edited
	 */
	ProcessScenarioReader getCurrentProcessScenario();
}
