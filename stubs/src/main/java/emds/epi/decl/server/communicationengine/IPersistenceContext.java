/* Stand-in for the integration server's per-call persistence context (host API, not part of the adapters). */
package emds.epi.decl.server.communicationengine;

import java.io.Serializable;

/**
 * Keeps one object for a call across its retries.
 */
public interface IPersistenceContext {

	boolean hasContextObject();

	Object loadContextObject();

	void persistContextObject(Serializable object);
}
