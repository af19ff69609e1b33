/* Stand-in for the integration server's stream helper (host API, not part of the adapters). */
package emds.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

/** Static stream utilities. */
public final class StreamHelper {

	private static final int BUFFER_SIZE = 8192;

	private StreamHelper() {
	}

	/**
	 * Copies everything from in to out up to EOF. Neither stream is closed.
	 *
	 * @return the number of bytes copied
	 */
	public static long copyToStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}

	/** Reads all bytes up to EOF; the stream is not closed. */
	public static byte[] readContent(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		copyToStream(in, bout);
		return bout.toByteArray();
	}

	/**
	 * Writes one value as its Java-serialized bytes, prefixed with their length, so that
	 * {@link #readObject(DataInputStream, ObjectInputFilter)} reads back exactly this entry and
	 * nothing after it.
	 */
	public static void writeObject(DataOutputStream out, Object value) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try (ObjectOutputStream oout = new ObjectOutputStream(bout)) {
			oout.writeObject(value);
		}
		byte[] data = bout.toByteArray();
		out.writeInt(data.length);
		out.write(data);
	}

	/**
	 * Reads one value written by {@link #writeObject(DataOutputStream, Object)}, deserializing only
	 * the classes the filter accepts (a refused class gives an InvalidClassException).
	 */
	public static Object readObject(DataInputStream in, ObjectInputFilter filter) throws IOException, ClassNotFoundException {
		int length = in.readInt();
		if (length < 0) {
			throw new IOException("Invalid object length " + length);
		}
		byte[] data = new byte[length];
		in.readFully(data);
		try (ObjectInputStream oin = new ContextObjectInputStream(new ByteArrayInputStream(data))) {
			oin.setObjectInputFilter(filter);
			return oin.readObject();
		}
	}

	/** Resolves classes with the context class loader first (plug-in classes), then the default. */
	private static final class ContextObjectInputStream extends ObjectInputStream {

		ContextObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader != null) {
				try {
					return Class.forName(desc.getName(), false, loader);
				}
				catch (ClassNotFoundException e) {
					// fall back to the default lookup
				}
			}
			return super.resolveClass(desc);
		}
	}
}
