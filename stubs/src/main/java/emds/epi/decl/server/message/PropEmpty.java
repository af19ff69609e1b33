/* Stand-in for the integration server's message API (host API, not part of the adapters): message list search. */
package emds.epi.decl.server.message;

import java.util.Map;

/**
 * Matches when the property is missing or empty.
 */
public class PropEmpty implements SearchPredicate {

	private final String property;

	public PropEmpty(String property) {
		this.property = property;
	}

	@Override
	public boolean matches(Map<String, String> properties) {
		String value = properties.get(property);
		return value == null || value.isEmpty();
	}
}
