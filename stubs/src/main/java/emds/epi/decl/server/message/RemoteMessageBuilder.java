/* Stand-in for the integration server's message API (host API, not part of the adapters): message builder. */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds a message from raw content written by {@link RemoteContent#exportTo}. The properties
 * "isStructured" / "isBinary" = "true" given to the store tell the kind of content.
 */
public interface RemoteMessageBuilder {

	/** Reads the whole stream as the raw content. */
	void importFrom(InputStream in) throws IOException, EpiBaseException;

	Message getMessage() throws EpiBaseException;

	void close() throws EpiBaseException;
}
