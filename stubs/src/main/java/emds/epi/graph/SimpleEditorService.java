/* Stand-in for the integration server's designer service (host API, not part of the adapters): knows the scenario
 * that is being edited. */
package emds.epi.graph;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.server.baseservices.EditorService;

/**
 * Editor service of the designer stand-in. The current scenario is set by the host, or by
 * {@link FormChannelEditor#open} for the scenario of the opened editor.
 */
public class SimpleEditorService implements EditorService {

	private volatile ProcessScenarioReader currentScenario;

	/**
	 * Creates the service without a current scenario.
	 */
	public SimpleEditorService() {
	}

	@Override
	public ProcessScenarioReader getCurrentProcessScenario() {
		return currentScenario;
	}

	/**
	 * Sets the scenario being edited.
	 * @param scenario the scenario, may be null
	 */
	public void setCurrentProcessScenario(ProcessScenarioReader scenario) {
		this.currentScenario = scenario;
	}
}
