/* Stand-in for the integration server's environment settings (host API, not part of the adapters):
 * the values are the system properties. */
package emds.epi.impl.baseservices;

import emds.epi.decl.server.baseservices.EnvironmentSettingsService;

/**
 * Parameters from System.getProperty(name).
 */
public class SimpleEnvironmentSettingsService implements EnvironmentSettingsService {

	@Override
	public String getParameterValue(String name) {
		return System.getProperty(name);
	}
}
