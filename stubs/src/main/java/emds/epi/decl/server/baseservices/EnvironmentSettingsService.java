/* Stand-in for the integration server's environment settings (host API, not part of the adapters). */
package emds.epi.decl.server.baseservices;

/**
 * Server parameters (service "EnvironmentSettingsService").
 */
public interface EnvironmentSettingsService {

	/**
	 * @return the parameter value, null when not set
	 */
	String getParameterValue(String name);
}
