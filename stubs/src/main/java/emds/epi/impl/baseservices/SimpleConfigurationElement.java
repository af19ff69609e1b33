/* Stand-in for the integration server's configuration element (host API, not part of the adapters):
 * attributes in a map, filled by the example host. */
package emds.epi.impl.baseservices;

import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map-backed ConfigurationElement.
 */
public class SimpleConfigurationElement implements ConfigurationElement {

	private final Map<String, String> attributes = new LinkedHashMap<>();

	public SimpleConfigurationElement() {
	}

	/**
	 * Sets (value null: removes) an attribute.
	 *
	 * @return this element
	 */
	public SimpleConfigurationElement setAttribute(String name, String value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
		return this;
	}

	@Override
	public boolean hasAttribute(String name) {
		return attributes.containsKey(name);
	}

	@Override
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public String toString() {
		return "ConfigurationElement" + attributes;
	}
}
