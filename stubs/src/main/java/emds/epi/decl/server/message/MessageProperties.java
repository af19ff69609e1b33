/* Stand-in for the integration server's message API (host API, not part of the adapters): message properties. */
package emds.epi.decl.server.message;

import java.util.Map;

/**
 * The read-only properties of a message (MIME headers, Content-Type and so on).
 */
public interface MessageProperties {

	boolean containsKey(String key);

	/** The value, or null when missing. */
	String get(String key);

	/** All properties as an unmodifiable map. */
	Map<String, String> getUnmodifieableMap();
}
