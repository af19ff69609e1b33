/* Stand-in for the integration server's stream channel base (host API, not part of the adapters): a channel
 * with filter steps; the adapters use only its step-list copy helper. */
package emds.epi.decl.modell;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel whose data passes a chain of filter steps.
 */
public abstract class StreamChannel extends Channel {

	private static final long serialVersionUID = 1L;

	protected StreamChannel(String processScenarioID, long ID) {
		super(processScenarioID, ID);
	}

	/**
	 * Deep copy of a step list.
	 *
	 * @param steps the steps (may be null)
	 * @return a new list of copied steps, or null for null
	 */
	public static List<StreamStepConfig> copyStreamStepConfig(List<StreamStepConfig> steps) {
		if (steps == null) {
			return null;
		}
		List<StreamStepConfig> copy = new ArrayList<>(steps.size());
		for (StreamStepConfig step : steps) {
			copy.add(step == null ? null : step.clone());
		}
		return copy;
	}
}
