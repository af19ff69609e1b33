/* Stand-in for the integration server's message API (host API, not part of the adapters): message list search. */
package emds.epi.decl.server.message;

import java.util.Map;
import java.util.Objects;

/**
 * Matches when the property equals the value.
 */
public class PropertyPredicate implements SearchPredicate {

	private final String property;
	private final String value;

	public PropertyPredicate(String property, String value) {
		this.property = property;
		this.value = value;
	}

	@Override
	public boolean matches(Map<String, String> properties) {
		return Objects.equals(properties.get(property), value);
	}
}
