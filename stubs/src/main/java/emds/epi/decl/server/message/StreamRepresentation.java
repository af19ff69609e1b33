/* Stand-in for the integration server's message API (host API, not part of the adapters): message content as a byte stream. */
package emds.epi.decl.server.message;

import java.io.InputStream;

/**
 * The content as bytes.
 */
public interface StreamRepresentation extends ContentRepresentation {

	String getContentType();

	/** The length in bytes; negative when unknown. */
	long getContentLength();

	/** A stream over the content. */
	InputStream getStream();
}
