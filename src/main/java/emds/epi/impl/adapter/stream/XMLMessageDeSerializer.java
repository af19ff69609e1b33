/*
 * Parses the input with the document builder from XMLHelper, derives the message type from the
 * root element, and has a MessageDOMBuilder from the MessageStore service build the message from
 * the parsed document. Parsing finishes before the builder is requested, so the whole document is
 * held in memory first. configure, resetState, getState and inferEncoding carry no behaviour.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.XMLHelper;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * De-serializer "in.xml": parses the stream as XML into a structured message. The message type is
 * the qualified name of the document's root element; the properties (e.g. the HTTP headers) become
 * the message properties.
 */
public class XMLMessageDeSerializer implements MessageDeSerializer {

	/**
	 * serializer type id
	 */
	public static final String TYPE_NAME = "in.xml";

	public XMLMessageDeSerializer() {
	}

	@Override
	public void configure(String processScenarioID, MessageSerializationConfig messageDeSerializerConfig) {
		// the XML format has no settings
	}

	@Override
	public Message createMessageFromStream(InputStream in, Map<String, String> properties, boolean optimizeForMassData)
			throws EpiBaseException {
		if (in == null) {
			throw new TechnicalException("No input stream to read an XML message from", false);
		}
		Document doc;
		try {
			doc = XMLHelper.getDocumentBuilder().parse(in);
		} catch (SAXException e) {
			// Malformed XML is flagged false and keeps the parser's message; any other parse
			// failure, such as an I/O error, is wrapped flagged true.
			throw new TechnicalException("The data is no well-formed XML: " + e.getMessage(), e, false);
		} catch (Exception e) {
			throw new TechnicalException(e, true);
		}
		Element root = doc.getDocumentElement();
		// For a root <order xmlns="urn:x"> the type is {urn:x}order; with no namespace the URI
		// becomes "", and a null local name falls back to the tag name, prefix included.
		QName messageType = new QName(root.getNamespaceURI() != null ? root.getNamespaceURI() : "",
				root.getLocalName() != null ? root.getLocalName() : root.getTagName());
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		MessageDOMBuilder builder = null;
		try {
			// Exceptions from the builder are not wrapped here; they propagate as thrown.
			builder = msgStore.getMessageBuilder(messageType, properties, MessageDOMBuilder.class, optimizeForMassData);
			builder.buildMessageContentFromDOMSource(doc);
			return builder.getMessage();
		} finally {
			// getMessage runs before this close, and close is skipped when no builder was
			// obtained.
			if (builder != null) {
				builder.close();
			}
		}
	}

	@Override
	public void resetState() throws EpiBaseException {
	}

	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException {
		return null;
	}

	@Override
	public String inferEncoding(InputStream extStream) {
		return null;
	}
}
