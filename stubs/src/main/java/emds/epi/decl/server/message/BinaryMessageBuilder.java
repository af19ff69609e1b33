/* Stand-in for the integration server's message API (host API, not part of the adapters): message builder. */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;

/**
 * Builds a binary message from a stream. Obtained from {@link MessageStore#getMessageBuilder}.
 */
public interface BinaryMessageBuilder {

	/** Reads the whole stream as the content. */
	void loadBinaryMessage(String contentType, InputStream in) throws EpiBaseException;

	Message getMessage() throws EpiBaseException;

	void close() throws EpiBaseException;
}
