/* Stand-in for the integration server's message API (host API, not part of the adapters): message list search. */
package emds.epi.decl.server.message;

import java.util.Map;

/**
 * A condition on the properties of a message list entry.
 */
public interface SearchPredicate {

	/** True when the entry properties satisfy the condition. */
	boolean matches(Map<String, String> properties);
}
