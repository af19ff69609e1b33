/* Stand-in for the integration server's message API (host API, not part of the adapters): message content representations. */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * One representation of a message's content; closed by the caller when done.
 */
public interface ContentRepresentation extends AutoCloseable {

	@Override
	void close() throws EpiBaseException;
}
