/* Stand-in for the integration server's configuration element (host API, not part of the adapters). */
package emds.epi.decl.server.baseservices;

/**
 * One element of the host settings, with named attributes.
 */
public interface ConfigurationElement {

	boolean hasAttribute(String name);

	/**
	 * @return the value, null when the attribute is not there
	 */
	String getAttribute(String name);
}
