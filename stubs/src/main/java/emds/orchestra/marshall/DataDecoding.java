/* Stand-in for the integration server's data marshalling library (host API, not part of the adapters): reads the "APPLICATION/ORCHESTRA" data format. */
package emds.orchestra.marshall;

import static emds.orchestra.marshall.DataEncoding.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Reads what {@link DataEncoding} wrote (see there for the format). Stream objects are rebuilt by
 * the {@link StreamObjectBuilder}, which gets a stream that ends with the object's bytes.
 */
public class DataDecoding {

	/** classes a Java-serialized value may consist of */
	private static final ObjectInputFilter SERIAL_FILTER = ObjectInputFilter.Config.createFilter(
			"maxdepth=32;java.lang.*;java.util.*;java.math.*;java.time.*;javax.xml.datatype.*;javax.xml.namespace.QName;emds.**;!*");

	private static final int MAX_DEPTH = 64;

	private final DataInputStream in;
	private final StreamObjectBuilder builder;
	private DatatypeFactory datatypeFactory;

	public DataDecoding(InputStream in, StreamObjectBuilder builder) {
		this.in = new DataInputStream(new BufferedInputStream(in, CHUNK_SIZE));
		this.builder = builder;
	}

	/**
	 * Reads all entries up to the end marker, in their written order. An empty input gives an
	 * empty map.
	 */
	public Map<String, Object> readObjects() throws IOException {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		int first = in.read();
		if (first < 0) {
			return result;
		}
		byte[] magic = new byte[MAGIC.length];
		magic[0] = (byte) first;
		in.readFully(magic, 1, magic.length - 1);
		for (int i = 0; i < MAGIC.length; i++) {
			if (magic[i] != MAGIC[i]) {
				throw new IOException("Not an ORCHESTRA data stream");
			}
		}
		int version = in.readUnsignedByte();
		if (version != VERSION) {
			throw new IOException("Unsupported ORCHESTRA data version " + version);
		}
		while (true) {
			int tag = in.readUnsignedByte();
			if (tag == END) {
				return result;
			}
			if (tag != ENTRY) {
				throw new IOException("Corrupt ORCHESTRA data: entry tag " + tag);
			}
			String name = readString(in);
			result.put(name, readValue(0));
		}
	}

	static String readString(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len == -1) {
			return null;
		}
		return new String(readBytes(in, len), StandardCharsets.UTF_8);
	}

	private static byte[] readBytes(DataInputStream in, int len) throws IOException {
		if (len < 0) {
			throw new IOException("Corrupt ORCHESTRA data: length " + len);
		}
		byte[] b = in.readNBytes(len);
		if (b.length != len) {
			throw new EOFException();
		}
		return b;
	}

	private int readCount() throws IOException {
		int n = in.readInt();
		if (n < 0) {
			throw new IOException("Corrupt ORCHESTRA data: count " + n);
		}
		return n;
	}

	private DatatypeFactory factory() throws IOException {
		if (datatypeFactory == null) {
			try {
				datatypeFactory = DatatypeFactory.newInstance();
			} catch (DatatypeConfigurationException e) {
				throw new IOException(e);
			}
		}
		return datatypeFactory;
	}

	private Object readValue(int depth) throws IOException {
		if (depth > MAX_DEPTH) {
			throw new IOException("Corrupt ORCHESTRA data: nesting too deep");
		}
		int tag = in.readUnsignedByte();
		switch (tag) {
		case T_NULL:
			return null;
		case T_STRING:
			return readString(in);
		case T_BOOLEAN:
			return in.readBoolean();
		case T_BYTE:
			return in.readByte();
		case T_SHORT:
			return in.readShort();
		case T_INT:
			return in.readInt();
		case T_LONG:
			return in.readLong();
		case T_FLOAT:
			return in.readFloat();
		case T_DOUBLE:
			return in.readDouble();
		case T_CHAR:
			return in.readChar();
		case T_BIGINTEGER:
			return new BigInteger(readString(in));
		case T_BIGDECIMAL:
			return new BigDecimal(readString(in));
		case T_DATE:
			return new Date(in.readLong());
		case T_CALENDAR: {
			long millis = in.readLong();
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(readString(in)));
			cal.setTimeInMillis(millis);
			return cal;
		}
		case T_XMLCALENDAR:
			return factory().newXMLGregorianCalendar(readString(in));
		case T_XMLDURATION:
			return factory().newDuration(readString(in));
		case T_BYTES:
			return readBytes(in, in.readInt());
		case T_LIST: {
			int n = readCount();
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < n; i++) {
				list.add(readValue(depth + 1));
			}
			return list;
		}
		case T_SET: {
			int n = readCount();
			Set<Object> set = new LinkedHashSet<Object>();
			for (int i = 0; i < n; i++) {
				set.add(readValue(depth + 1));
			}
			return set;
		}
		case T_MAP: {
			int n = readCount();
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (int i = 0; i < n; i++) {
				Object key = readValue(depth + 1);
				map.put(key, readValue(depth + 1));
			}
			return map;
		}
		case T_STREAM: {
			String contentType = readString(in);
			ChunkedInputStream chunks = new ChunkedInputStream(in);
			if (builder == null) {
				chunks.skipToEnd();
				throw new IOException("No builder for stream object of type " + contentType);
			}
			Object value = builder.readObjectFromStream(contentType, chunks);
			chunks.skipToEnd();
			return value;
		}
		case T_SERIALIZED:
			return deserialize(readBytes(in, in.readInt()));
		default:
			throw new IOException("Corrupt ORCHESTRA data: value tag " + tag);
		}
	}

	private static Object deserialize(byte[] bytes) throws IOException {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				if (loader != null) {
					try {
						return Class.forName(desc.getName(), false, loader);
					} catch (ClassNotFoundException e) {
						// fall back to the default resolution
					}
				}
				return super.resolveClass(desc);
			}
		}) {
			ois.setObjectInputFilter(SERIAL_FILTER);
			return ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new InvalidClassException(e.getMessage());
		}
	}

	/** The bytes of one stream object: chunks of an int length and data, ended by a 0 length. */
	private static class ChunkedInputStream extends InputStream {
		private final DataInputStream source;
		private int remaining;
		private boolean ended;

		ChunkedInputStream(DataInputStream source) {
			this.source = source;
		}

		private boolean nextChunk() throws IOException {
			while (!ended && remaining == 0) {
				int len = source.readInt();
				if (len < 0) {
					throw new IOException("Corrupt ORCHESTRA data: chunk length " + len);
				}
				if (len == 0) {
					ended = true;
				} else {
					remaining = len;
				}
			}
			return !ended;
		}

		@Override
		public int read() throws IOException {
			if (!nextChunk()) {
				return -1;
			}
			remaining--;
			return source.readUnsignedByte();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			if (!nextChunk()) {
				return -1;
			}
			int n = source.read(b, off, Math.min(len, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			remaining -= n;
			return n;
		}

		@Override
		public int available() throws IOException {
			return ended ? 0 : Math.min(remaining, source.available());
		}

		@Override
		public void close() throws IOException {
			// the data stream stays open; unread bytes are skipped by the decoder
		}

		void skipToEnd() throws IOException {
			while (nextChunk()) {
				int n = (int) source.skip(remaining);
				if (n <= 0) {
					source.readUnsignedByte();
					n = 1;
				}
				remaining -= n;
			}
		}
	}
}
