/* Stand-in for the integration server's data marshalling library (host API, not part of the adapters): writes stream objects. */
package emds.orchestra.marshall;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Lets {@link DataEncoding} write objects it does not know itself (e.g. messages) as a content type
 * plus raw bytes.
 */
public interface StreamObjectWriter {

	/** The content type of a stream object, or null if o is none. */
	String getContentType(Object o);

	/** Writes the bytes of o; must not close out. */
	void writeObjectToStream(Object o, OutputStream out) throws IOException;
}
