/*
 * Writes a message's stream content unchanged to an output stream. The four-argument
 * serializeMessage fetches the StreamRepresentation, reports its content type through the optional
 * header callback, then copies and flushes; finally blocks hand the stream and the representation
 * to ResourceHelper.close. The three-argument form delegates with no callback. No settings or
 * state are kept, so configure, resetState and setTargetIsCreatedNew do nothing.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.util.ResourceHelper;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Serializer "out.binary": copies the raw content of a message unchanged. The content type sent
 * is the message's own "Content-Type" (see MimeHelper.inferContentType), as this serializer only
 * reports application/octet-stream.
 */
public class BinaryMessageSerializer implements MessageSerializer {

	/**
	 * serializer type id
	 */
	public static final String TYPE_NAME = "out.binary";

	static final String CONTENT_TYPE = "application/octet-stream";

	public BinaryMessageSerializer() {
	}

	@Override
	public void configure(String processScenarioId, MessageSerializationConfig messageSerializerConfig) {
		// the binary format has no settings
	}

	@Override
	public void serializeMessage(Message msg, OutputStream out, Map<String, Object> requestProperties)
			throws EpiBaseException {
		serializeMessage(msg, out, requestProperties, null);
	}

	@Override
	public void serializeMessage(Message msg, OutputStream out, Map<String, Object> requestProperties,
			HeaderCallback callback) throws EpiBaseException {
		StreamRepresentation rep = null;
		try {
			// A null message yields a null representation, so a missing message and a message
			// without stream content end in the same TechnicalException, flagged false.
			rep = msg != null ? (StreamRepresentation) msg.getContent(StreamRepresentation.class) : null;
			if (rep == null) {
				throw new TechnicalException("The message has no content to serialize as binary data", false);
			}
			if (callback != null) {
				// The fixed type is the fallback only when the representation has no content type
				// of its own; a representation reporting image/png sends image/png.
				callback.setHeader("Content-Type", rep.getContentType() != null ? rep.getContentType() : CONTENT_TYPE);
			}
			InputStream in = rep.getStream();
			try {
				StreamHelper.copyToStream(in, out);
			} finally {
				// The inner finally closes the content stream even when the copy throws; the
				// representation is closed separately in the outer finally.
				ResourceHelper.close(in);
			}
			out.flush();
		} catch (IOException e) {
			// Failures while copying or flushing become a TechnicalException flagged true, unlike
			// the missing-content case above.
			throw new TechnicalException(e, true);
		} finally {
			ResourceHelper.close(rep);
		}
	}

	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException {
		return null;
	}

	@Override
	public void resetState() throws EpiBaseException {
	}

	@Override
	public String getContentType() {
		// Fixed value, independent of any message; the per-message type only reaches the caller
		// through the header callback.
		return CONTENT_TYPE;
	}

	@Override
	public String getCharsetName() {
		return null;
	}

	@Override
	public String getDefaultFileEnding() {
		return "bin";
	}

	@Override
	public boolean isBinary() {
		return true;
	}

	@Override
	public void setTargetIsCreatedNew(boolean createdNew) {
	}
}
