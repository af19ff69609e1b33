/* Stand-in for the integration server's environment settings (host API, not part of the adapters):
 * system properties first, then the values the host sets. */
package emds.epi.impl.baseservices;

import emds.epi.decl.server.baseservices.EnvironmentSettingsService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parameters from System.getProperty(name), else from setParameterValue.
 */
public class SimpleEnvironmentSettingsService implements EnvironmentSettingsService {

	private final Map<String, String> values = new ConcurrentHashMap<>();

	@Override
	public String getParameterValue(String name) {
		String value = System.getProperty(name);
		return value != null ? value : values.get(name);
	}

	/**
	 * Sets (value null: removes) a parameter.
	 */
	public void setParameterValue(String name, String value) {
		if (value == null) {
			values.remove(name);
		} else {
			values.put(name, value);
		}
	}
}
