/* Stand-in for the integration server's stream filter step configuration (host API, not part of the
 * adapters): the type of a filter step plus its settings. */
package emds.epi.decl.modell;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration of one filter step of a stream chain.
 */
public class StreamStepConfig implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** type id of the step */
	private String stepTypeName;

	/** the step's settings */
	private Map<String, String> properties = new LinkedHashMap<>();

	public StreamStepConfig(String stepTypeName) {
		this.stepTypeName = stepTypeName;
	}

	public String getStepTypeName() {
		return stepTypeName;
	}

	/**
	 * @return the live settings map
	 */
	public Map<String, String> getProperties() {
		return properties;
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
	 * @return a deep copy of this step
	 */
	@Override
	public StreamStepConfig clone() {
		try {
			StreamStepConfig copy = (StreamStepConfig) super.clone();
			copy.properties = new LinkedHashMap<>(properties);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return stepTypeName + properties;
	}
}
