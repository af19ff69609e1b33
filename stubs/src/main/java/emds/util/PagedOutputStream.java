/* Stand-in for the integration server's paged stream writer (host API, not part of the adapters). */
package emds.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Embeds one block of data into a shared stream: the bytes go out in pages, each an int length
 * followed by that many bytes (at most pageSize), and {@link #close()} ends the block with a
 * length of 0. The underlying stream is never closed. Read back with {@link PagedInputStream}.
 */
public class PagedOutputStream extends OutputStream {

	private final DataOutputStream out;

	private final byte[] page;

	private int count;

	private boolean closed;

	public PagedOutputStream(OutputStream out, int pageSize) {
		if (pageSize <= 0) {
			throw new IllegalArgumentException("pageSize must be positive");
		}
		this.out = out instanceof DataOutputStream ? (DataOutputStream)out : new DataOutputStream(out);
		this.page = new byte[pageSize];
	}

	@Override
	public void write(int b) throws IOException {
		ensureOpen();
		if (count == page.length) {
			writePage();
		}
		page[count++] = (byte)b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		ensureOpen();
		if (off < 0 || len < 0 || off + len > b.length) {
			throw new IndexOutOfBoundsException();
		}
		while (len > 0) {
			if (count == page.length) {
				writePage();
			}
			int n = Math.min(len, page.length - count);
			System.arraycopy(b, off, page, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	/** Writes the pending page (if any) and flushes the underlying stream. */
	@Override
	public void flush() throws IOException {
		ensureOpen();
		writePage();
		out.flush();
	}

	/** Writes the last page and the end marker; leaves the underlying stream open. */
	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		writePage();
		out.writeInt(0);
		out.flush();
		closed = true;
	}

	private void writePage() throws IOException {
		if (count > 0) {
			out.writeInt(count);
			out.write(page, 0, count);
			count = 0;
		}
	}

	private void ensureOpen() throws IOException {
		if (closed) {
			throw new IOException("Stream closed");
		}
	}
}
