/* Stand-in for the integration server's message API (host API, not part of the adapters): message builder. */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Builds a message without content (for example the empty message). Obtained from
 * {@link MessageStore#getMessageBuilder}.
 */
public interface MessageConstructor {

	Message getMessage() throws EpiBaseException;

	void close() throws EpiBaseException;
}
