/* Stand-in for the integration server's message API (host API, not part of the adapters): message content for remote transfer. */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The raw content of a message for transfer to another server; read back with
 * {@link RemoteMessageBuilder#importFrom}.
 */
public interface RemoteContent extends ContentRepresentation {

	/** Writes the raw content to out (out is not closed). */
	void exportTo(OutputStream out) throws IOException, EpiBaseException;
}
