/* Stand-in for the integration server's byte counter (host API, not part of the adapters). */
package emds.util;

import java.io.OutputStream;

/** Discards everything written to it and counts the bytes. */
public class CountingOutputStream extends OutputStream {

	private long counter;

	@Override
	public void write(int b) {
		counter++;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		if (off < 0 || len < 0 || off + len > b.length) {
			throw new IndexOutOfBoundsException();
		}
		counter += len;
	}

	/** Number of bytes written so far. */
	public long getCounter() {
		return counter;
	}
}
