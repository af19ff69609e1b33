/* Stand-in for the integration server's stream filter step configuration (host API, not part of the
 * adapters): the type of a filter step. */
package emds.epi.decl.modell;

import java.io.Serializable;
import java.util.List;

/**
 * Configuration of one filter step of a stream chain.
 */
public class StreamStepConfig implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** type id of the step */
	private String stepTypeName;

	public StreamStepConfig(String stepTypeName) {
		this.stepTypeName = stepTypeName;
	}

	public String getStepTypeName() {
		return stepTypeName;
	}

	/**
	 * Adds the model references of this step (none for the plain step).
	 */
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
	}

	/**
	 * Adds the named references of this step (none for the plain step).
	 */
	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
	}

	/**
	 * @return a copy of this step
	 */
	@Override
	public StreamStepConfig clone() {
		try {
			return (StreamStepConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return stepTypeName;
	}
}
