/* Stand-in for the integration server's data marshalling library (host API, not part of the adapters): writes the "APPLICATION/ORCHESTRA" data format. */
package emds.orchestra.marshall;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Writes a map of named values as binary data; {@link DataDecoding} reads it back.
 * <p>
 * Format: the magic "ORCD" and a version byte, then per entry the byte 1, the name and the value,
 * and the byte 0 at the end ({@link #finish()}). A string is an int byte length (-1 for null) and
 * UTF-8 bytes. A value is a type tag and its data: null; String; Boolean; Byte, Short, Integer,
 * Long, Float, Double, Character; BigInteger and BigDecimal as text; Date as millis; Calendar as
 * millis and zone id; XMLGregorianCalendar and javax.xml Duration as their lexical form; byte[];
 * lists (any Collection or Object[]), sets and maps (keys and values are values); stream objects
 * (the {@link StreamObjectWriter}'s content type, then the bytes in chunks of an int length and
 * data, ended by a 0 length); anything else Serializable as Java-serialized bytes.
 */
public class DataEncoding {

	static final byte[] MAGIC = { 'O', 'R', 'C', 'D' };
	static final int VERSION = 1;

	static final int END = 0;
	static final int ENTRY = 1;

	static final int T_NULL = 0;
	static final int T_STRING = 1;
	static final int T_BOOLEAN = 2;
	static final int T_BYTE = 3;
	static final int T_SHORT = 4;
	static final int T_INT = 5;
	static final int T_LONG = 6;
	static final int T_FLOAT = 7;
	static final int T_DOUBLE = 8;
	static final int T_CHAR = 9;
	static final int T_BIGINTEGER = 10;
	static final int T_BIGDECIMAL = 11;
	static final int T_DATE = 12;
	static final int T_CALENDAR = 13;
	static final int T_XMLCALENDAR = 14;
	static final int T_XMLDURATION = 15;
	static final int T_BYTES = 16;
	static final int T_LIST = 17;
	static final int T_SET = 18;
	static final int T_MAP = 19;
	static final int T_STREAM = 20;
	static final int T_SERIALIZED = 21;

	static final int CHUNK_SIZE = 8192;

	private final DataOutputStream out;
	private final StreamObjectWriter writer;
	private boolean finished;

	public DataEncoding(OutputStream out, StreamObjectWriter writer) throws IOException {
		this.out = new DataOutputStream(new BufferedOutputStream(out, CHUNK_SIZE));
		this.writer = writer;
		this.out.write(MAGIC);
		this.out.writeByte(VERSION);
	}

	/** Appends every entry of data (null values included). */
	public void writeObjects(Map<String, ?> data) throws IOException {
		if (finished) {
			throw new IOException("DataEncoding already finished");
		}
		if (data == null) {
			return;
		}
		for (Map.Entry<String, ?> entry : data.entrySet()) {
			out.writeByte(ENTRY);
			writeString(out, entry.getKey());
			writeValue(entry.getValue());
		}
	}

	/** Ends the data and flushes; the underlying stream stays open. */
	public void finish() throws IOException {
		if (!finished) {
			finished = true;
			out.writeByte(END);
		}
		out.flush();
	}

	static void writeString(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	private void writeValue(Object v) throws IOException {
		if (v == null) {
			out.writeByte(T_NULL);
		} else if (v instanceof String) {
			out.writeByte(T_STRING);
			writeString(out, (String) v);
		} else if (v instanceof Boolean) {
			out.writeByte(T_BOOLEAN);
			out.writeBoolean((Boolean) v);
		} else if (v instanceof Byte) {
			out.writeByte(T_BYTE);
			out.writeByte((Byte) v);
		} else if (v instanceof Short) {
			out.writeByte(T_SHORT);
			out.writeShort((Short) v);
		} else if (v instanceof Integer) {
			out.writeByte(T_INT);
			out.writeInt((Integer) v);
		} else if (v instanceof Long) {
			out.writeByte(T_LONG);
			out.writeLong((Long) v);
		} else if (v instanceof Float) {
			out.writeByte(T_FLOAT);
			out.writeFloat((Float) v);
		} else if (v instanceof Double) {
			out.writeByte(T_DOUBLE);
			out.writeDouble((Double) v);
		} else if (v instanceof Character) {
			out.writeByte(T_CHAR);
			out.writeChar((Character) v);
		} else if (v instanceof BigInteger) {
			out.writeByte(T_BIGINTEGER);
			writeString(out, v.toString());
		} else if (v instanceof BigDecimal) {
			out.writeByte(T_BIGDECIMAL);
			writeString(out, v.toString());
		} else if (v instanceof Date) {
			out.writeByte(T_DATE);
			out.writeLong(((Date) v).getTime());
		} else if (v instanceof Calendar) {
			out.writeByte(T_CALENDAR);
			out.writeLong(((Calendar) v).getTimeInMillis());
			writeString(out, ((Calendar) v).getTimeZone().getID());
		} else if (v instanceof XMLGregorianCalendar) {
			out.writeByte(T_XMLCALENDAR);
			writeString(out, ((XMLGregorianCalendar) v).toXMLFormat());
		} else if (v instanceof javax.xml.datatype.Duration) {
			out.writeByte(T_XMLDURATION);
			writeString(out, v.toString());
		} else if (v instanceof byte[]) {
			out.writeByte(T_BYTES);
			out.writeInt(((byte[]) v).length);
			out.write((byte[]) v);
		} else if (writer != null && writer.getContentType(v) != null) {
			out.writeByte(T_STREAM);
			writeString(out, writer.getContentType(v));
			ChunkedOutputStream chunks = new ChunkedOutputStream(out);
			writer.writeObjectToStream(v, chunks);
			chunks.end();
		} else if (v instanceof Set) {
			out.writeByte(T_SET);
			writeElements((Collection<?>) v);
		} else if (v instanceof Collection) {
			out.writeByte(T_LIST);
			writeElements((Collection<?>) v);
		} else if (v instanceof Object[]) {
			out.writeByte(T_LIST);
			writeElements(java.util.Arrays.asList((Object[]) v));
		} else if (v instanceof Map) {
			out.writeByte(T_MAP);
			Map<?, ?> map = (Map<?, ?>) v;
			out.writeInt(map.size());
			for (Map.Entry<?, ?> e : map.entrySet()) {
				writeValue(e.getKey());
				writeValue(e.getValue());
			}
		} else if (v instanceof Serializable) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
				oos.writeObject(v);
			}
			out.writeByte(T_SERIALIZED);
			out.writeInt(bytes.size());
			bytes.writeTo(out);
		} else {
			throw new NotSerializableException("Cannot encode a value of type " + v.getClass().getName());
		}
	}

	private void writeElements(Collection<?> c) throws IOException {
		Object[] items = c.toArray();
		out.writeInt(items.length);
		for (Object item : items) {
			writeValue(item);
		}
	}

	/** Frames the bytes of one stream object; closing it does not close the data stream. */
	private static class ChunkedOutputStream extends OutputStream {
		private final DataOutputStream target;
		private final byte[] buffer = new byte[CHUNK_SIZE];
		private int count;
		private boolean ended;

		ChunkedOutputStream(DataOutputStream target) {
			this.target = target;
		}

		@Override
		public void write(int b) throws IOException {
			if (ended) {
				throw new IOException("stream object already written");
			}
			if (count == buffer.length) {
				flushChunk();
			}
			buffer[count++] = (byte) b;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (ended) {
				throw new IOException("stream object already written");
			}
			while (len > 0) {
				if (count == buffer.length) {
					flushChunk();
				}
				int n = Math.min(len, buffer.length - count);
				System.arraycopy(b, off, buffer, count, n);
				count += n;
				off += n;
				len -= n;
			}
		}

		private void flushChunk() throws IOException {
			if (count > 0) {
				target.writeInt(count);
				target.write(buffer, 0, count);
				count = 0;
			}
		}

		@Override
		public void flush() throws IOException {
			// chunks are written when full or at the end
		}

		@Override
		public void close() {
			// the end marker is written by the encoder
		}

		void end() throws IOException {
			if (!ended) {
				flushChunk();
				target.writeInt(0);
				ended = true;
			}
		}
	}
}
