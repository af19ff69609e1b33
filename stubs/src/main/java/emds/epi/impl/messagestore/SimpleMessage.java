/* Stand-in for the integration server's message store (host API, not part of the adapters): an in-memory message. */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.RemoteContent;
import emds.epi.decl.server.message.StreamRepresentation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * An immutable in-memory message holding either a DOM document (structured), bytes (binary) or
 * nothing (empty). getContent converts between the two kinds: a binary XML message can be read
 * as a DOM, and a structured message as a stream of its UTF-8 serialization.
 */
final class SimpleMessage implements Message {

	/** Content type of a structured message read as a stream. */
	static final String XML_CONTENT_TYPE = "text/xml";

	private static final String DEFAULT_BINARY_TYPE = "application/octet-stream";

	private final String messageID;
	private final QName messageType;
	private final QualityOfService qos;
	private final boolean massData;
	private final MessageProperties properties;
	/** The content of a structured message, else null. */
	private final Document document;
	/** The content of a binary message, else null. */
	private final byte[] data;
	private final String contentType;

	private SimpleMessage(String messageID, QName messageType, QualityOfService qos, boolean massData,
			MessageProperties properties, Document document, byte[] data, String contentType) {
		this.messageID = messageID;
		this.messageType = messageType;
		this.qos = qos;
		this.massData = massData;
		this.properties = properties;
		this.document = document;
		this.data = data;
		this.contentType = contentType;
	}

	/** A structured message over the document. */
	static SimpleMessage structured(QName type, Map<String, String> props, QualityOfService qos, boolean massData, Document document) {
		return new SimpleMessage(newID(), type, qos, massData, new SimpleMessageProperties(props), document, null, null);
	}

	/** A binary message; contentType null falls back to the "Content-Type" property. */
	static SimpleMessage binary(QName type, Map<String, String> props, QualityOfService qos, boolean massData, byte[] data, String contentType) {
		MessageProperties properties = new SimpleMessageProperties(props);
		if (contentType == null) {
			contentType = properties.containsKey("Content-Type") ? properties.get("Content-Type") : DEFAULT_BINARY_TYPE;
		}
		return new SimpleMessage(newID(), type, qos, massData, properties, null, data, contentType);
	}

	/** A message without content. */
	static SimpleMessage empty(QName type, Map<String, String> props, QualityOfService qos, boolean massData) {
		return new SimpleMessage(newID(), type, qos, massData, new SimpleMessageProperties(props), null, null, null);
	}

	/** The same message (same ID and content) with another quality of service. */
	SimpleMessage withQualityOfService(QualityOfService newQos) {
		return new SimpleMessage(messageID, messageType, newQos, massData, properties, document, data, contentType);
	}

	private static String newID() {
		return UUID.randomUUID().toString();
	}

	@Override
	public ContentRepresentation getContent(Class<?> kind) throws EpiBaseException {
		if (kind == DOMRepresentation.class) {
			Document doc = document;
			if (doc == null && data != null && XmlContent.looksLikeXml(contentType, data)) {
				try {
					doc = XmlContent.parse(data);
				} catch (EpiBaseException e) {
					// Bytes that are no XML have no DOM representation.
					return null;
				}
			}
			return doc == null ? null : new DomRep(doc);
		}
		if (kind == StreamRepresentation.class) {
			if (data != null) {
				return new StreamRep(contentType, data);
			}
			if (document != null) {
				return new StreamRep(XML_CONTENT_TYPE, serializedDocument());
			}
			return null;
		}
		if (kind == RemoteContent.class) {
			byte[] raw = data != null ? data : document != null ? serializedDocument() : new byte[0];
			return new RemoteRep(raw);
		}
		return null;
	}

	private byte[] serializedDocument() throws EpiBaseException {
		// A DOM is not safe for concurrent use, so readers of the same document take turns.
		synchronized (document) {
			return XmlContent.serialize(document);
		}
	}

	@Override
	public String getMessageID() {
		return messageID;
	}

	@Override
	public QName getMessageType() {
		return messageType;
	}

	@Override
	public QualityOfService getQualityOfService() {
		return qos;
	}

	@Override
	public boolean isMassData() {
		return massData;
	}

	@Override
	public boolean isStructured() {
		return document != null;
	}

	@Override
	public boolean isBinary() {
		return data != null;
	}

	@Override
	public MessageProperties getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		String kind = isStructured() ? "structured" : isBinary() ? "binary " + contentType + ", " + data.length + " bytes" : "empty";
		return "Message[" + messageID + ", " + messageType + ", " + qos + ", " + kind + "]";
	}

	private static final class DomRep implements DOMRepresentation {
		private final Document document;

		DomRep(Document document) {
			this.document = document;
		}

		@Override
		public Document getDocument() {
			return document;
		}

		@Override
		public void close() {
		}
	}

	private static final class StreamRep implements StreamRepresentation {
		private final String contentType;
		private final byte[] bytes;

		StreamRep(String contentType, byte[] bytes) {
			this.contentType = contentType;
			this.bytes = bytes;
		}

		@Override
		public String getContentType() {
			return contentType;
		}

		@Override
		public long getContentLength() {
			return bytes.length;
		}

		@Override
		public InputStream getStream() {
			return new ByteArrayInputStream(bytes);
		}

		@Override
		public void close() {
		}
	}

	private static final class RemoteRep implements RemoteContent {
		private final byte[] bytes;

		RemoteRep(byte[] bytes) {
			this.bytes = bytes;
		}

		@Override
		public void exportTo(OutputStream out) throws IOException {
			out.write(bytes);
		}

		@Override
		public void close() {
		}
	}
}
