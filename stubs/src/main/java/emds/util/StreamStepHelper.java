/* Stand-in for the integration server's stream step helper (host API, not part of the adapters). */
package emds.util;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.StreamStepConfig;

import java.util.List;

/** Collects the references of a list of stream (filter) steps. */
public final class StreamStepHelper {

	private StreamStepHelper() {
	}

	/** Adds the model references of every step; a null list adds nothing. */
	public static void getReferenceElements(ProcessScenarioReader scenario, List<StreamStepConfig> steps, List<Reference<?>> referenceList) {
		if (steps == null) {
			return;
		}
		for (StreamStepConfig step : steps) {
			if (step != null) {
				step.getReferenceElements(scenario, referenceList);
			}
		}
	}

	/** Adds the named references of every step; a null list adds nothing. */
	public static void getNamedReferences(ProcessScenarioReader scenario, List<StreamStepConfig> steps, List<NamedReference<?>> referenceList) {
		if (steps == null) {
			return;
		}
		for (StreamStepConfig step : steps) {
			if (step != null) {
				step.getNamedReferences(scenario, referenceList);
			}
		}
	}
}
