/* Stand-in for the integration server's message store (host API, not part of the adapters): message properties. */
package emds.epi.impl.messagestore;

import emds.epi.decl.server.message.MessageProperties;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Read-only properties over a private copy of the given map.
 */
final class SimpleMessageProperties implements MessageProperties {

	private final Map<String, String> map;

	SimpleMessageProperties(Map<String, String> props) {
		map = Collections.unmodifiableMap(props == null ? new LinkedHashMap<>() : new LinkedHashMap<>(props));
	}

	@Override
	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	@Override
	public String get(String key) {
		return map.get(key);
	}

	@Override
	public Map<String, String> getUnmodifieableMap() {
		return map;
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
