/* Stand-in for the integration server's process variable container (host API, not part of the adapters). */
package emds.epi.decl.server.processengine;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Variables handed between a channel and a process, plus the process's default error.
 */
public class VariableContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> variables = new LinkedHashMap<>();
	private ErrorObject defaultError;

	public VariableContainer() {
	}

	/** Sets a variable; null is kept as a null value. */
	public void setVariable(String name, Object value) {
		variables.put(name, value);
	}

	public Object getVariable(String name) {
		return variables.get(name);
	}

	/**
	 * @return all variables, as a live mutable map
	 */
	public Map<String, Object> getProperties() {
		return variables;
	}

	/**
	 * @return the error a process ended with, may be null
	 */
	public ErrorObject getDefaultError() {
		return defaultError;
	}

	public void setDefaultError(ErrorObject defaultError) {
		this.defaultError = defaultError;
	}

	@Override
	public String toString() {
		return "VariableContainer" + variables + (defaultError != null ? " " + defaultError : "");
	}
}
