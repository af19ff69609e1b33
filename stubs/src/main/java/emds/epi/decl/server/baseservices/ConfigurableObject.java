/* Stand-in for the integration server's configurable-object contract (host API, not part of the adapters). */
package emds.epi.decl.server.baseservices;

/**
 * An object the host configures from its settings after creating it.
 */
public interface ConfigurableObject {

	/**
	 * Called once, right after creation and before any other use.
	 */
	void loadConfiguration(ConfigurationElement configurationElement) throws Exception;
}
