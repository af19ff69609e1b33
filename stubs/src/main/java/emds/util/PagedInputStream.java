/* Stand-in for the integration server's paged stream reader (host API, not part of the adapters). */
package emds.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one block written by {@link PagedOutputStream} from a shared stream: delivers the page
 * contents and returns -1 at the end marker, never reading past it. {@link #close()} skips any
 * unread pages up to the end marker and leaves the underlying stream open.
 */
public class PagedInputStream extends InputStream {

	private final DataInputStream in;

	/** Bytes left in the current page. */
	private int remaining;

	/** True once the end marker has been read. */
	private boolean atEnd;

	public PagedInputStream(InputStream in) {
		this.in = in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream(in);
	}

	@Override
	public int read() throws IOException {
		if (!nextPage()) {
			return -1;
		}
		int b = in.read();
		if (b < 0) {
			throw new IOException("Unexpected end of paged data");
		}
		remaining--;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (off < 0 || len < 0 || off + len > b.length) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		if (!nextPage()) {
			return -1;
		}
		int n = in.read(b, off, Math.min(len, remaining));
		if (n < 0) {
			throw new IOException("Unexpected end of paged data");
		}
		remaining -= n;
		return n;
	}

	/** Only what is certainly left in the current page. */
	@Override
	public int available() throws IOException {
		return atEnd ? 0 : Math.min(remaining, in.available());
	}

	/** Skips unread pages up to the end marker; the underlying stream stays open. */
	@Override
	public void close() throws IOException {
		while (nextPage()) {
			in.skipNBytes(remaining);
			remaining = 0;
		}
	}

	/** Moves to a page with unread bytes; false at the end marker. */
	private boolean nextPage() throws IOException {
		while (remaining == 0) {
			if (atEnd) {
				return false;
			}
			int length = in.readInt();
			if (length < 0) {
				throw new IOException("Invalid page length " + length);
			}
			if (length == 0) {
				atEnd = true;
				return false;
			}
			remaining = length;
		}
		return true;
	}
}
