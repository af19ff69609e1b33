/* Stand-in for the integration server's data marshalling library (host API, not part of the adapters): rebuilds stream objects. */
package emds.orchestra.marshall;

import java.io.IOException;
import java.io.InputStream;

/**
 * Rebuilds an object that {@link DataEncoding} wrote as a stream object (e.g. a message). The
 * stream ends where the object's bytes end.
 */
public interface StreamObjectBuilder {

	Object readObjectFromStream(String contentType, InputStream in) throws IOException;
}
