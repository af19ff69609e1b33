/* Stand-in for the integration server's message store (host API, not part of the adapters): the message builders. */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.message.RemoteMessageBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * One builder for all builder kinds; the store hands it out as the kind asked for. The content
 * is loaded once, getMessage builds the message once and returns the same one afterwards.
 */
final class SimpleMessageBuilder
		implements BinaryMessageBuilder, MessageDOMBuilder, MessageStreamBuilder, RemoteMessageBuilder, MessageConstructor {

	/** Flags of the remote transfer, passed in as properties and not kept on the message. */
	static final String IS_STRUCTURED = "isStructured";
	static final String IS_BINARY = "isBinary";

	private final QName messageType;
	private final Map<String, String> props;
	private final QualityOfService qos;
	private final boolean massData;
	/** True for a MessageConstructor: a message without content is wanted. */
	private final boolean emptyAllowed;
	private boolean remoteStructured;
	private boolean remoteBinary;

	private Document document;
	private byte[] data;
	private String contentType;
	private boolean imported;
	private Message message;
	private boolean closed;

	SimpleMessageBuilder(QName messageType, Map<String, String> props, Class<?> builderType, QualityOfService qos, boolean massData) {
		this.messageType = messageType;
		this.props = props == null ? new LinkedHashMap<>() : new LinkedHashMap<>(props);
		this.qos = qos;
		this.massData = massData;
		this.emptyAllowed = builderType == MessageConstructor.class;
		if (builderType == RemoteMessageBuilder.class) {
			remoteStructured = "true".equals(this.props.remove(IS_STRUCTURED));
			remoteBinary = "true".equals(this.props.remove(IS_BINARY));
		}
	}

	@Override
	public void loadBinaryMessage(String contentType, InputStream in) throws EpiBaseException {
		checkOpen();
		this.data = readAll(in);
		this.document = null;
		this.contentType = contentType;
		if (contentType != null && !props.containsKey("Content-Type")) {
			props.put("Content-Type", contentType);
		}
	}

	@Override
	public void buildMessageContentFromDOMSource(Document document) throws EpiBaseException {
		checkOpen();
		if (document == null || document.getDocumentElement() == null) {
			throw new TechnicalException("the document has no root element", false);
		}
		this.document = document;
		this.data = null;
	}

	@Override
	public void buildMessageContentFromXMLStream(InputStream in) throws EpiBaseException {
		checkOpen();
		if (in == null) {
			throw new TechnicalException("no input stream", false);
		}
		this.document = XmlContent.parse(in);
		this.data = null;
	}

	@Override
	public void importFrom(InputStream in) throws IOException, EpiBaseException {
		checkOpen();
		byte[] raw = in.readAllBytes();
		document = null;
		data = null;
		if (remoteStructured && raw.length > 0) {
			document = XmlContent.parse(raw);
		} else if (remoteBinary || raw.length > 0) {
			data = raw;
		}
		imported = true;
	}

	@Override
	public Message getMessage() throws EpiBaseException {
		if (message != null) {
			return message;
		}
		checkOpen();
		if (document != null) {
			message = SimpleMessage.structured(messageType, props, qos, massData, document);
		} else if (data != null) {
			message = SimpleMessage.binary(messageType, props, qos, massData, data, contentType);
		} else if (emptyAllowed || imported) {
			message = SimpleMessage.empty(messageType, props, qos, massData);
		} else {
			throw new TechnicalException("no content was loaded into the message builder", false);
		}
		return message;
	}

	@Override
	public void close() {
		closed = true;
		document = null;
		data = null;
	}

	private void checkOpen() throws EpiBaseException {
		if (closed) {
			throw new TechnicalException("the message builder is closed", false);
		}
		if (message != null) {
			throw new TechnicalException("the message was already built", false);
		}
	}

	private static byte[] readAll(InputStream in) throws EpiBaseException {
		if (in == null) {
			throw new TechnicalException("no input stream", false);
		}
		try {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new TechnicalException("failed to read the message content: " + e.getMessage(), e, true);
		}
	}
}
