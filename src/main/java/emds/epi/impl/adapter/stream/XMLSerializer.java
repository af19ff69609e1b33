/*
 * Turns a message that carries a DOM document into XML bytes on a stream. serializeMessage fetches
 * the DOMRepresentation and refuses a null message or one without a document. It then announces
 * the content type through the header callback if there is one, and writes the document with
 * XMLHelper.writeNode. The representation is closed in the finally block whether writing succeeds
 * or fails. The remaining methods report fixed format facts, and configure, resetState and
 * setTargetIsCreatedNew do nothing.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Serializer "out.xml": writes the XML document of a structured message as UTF-8 with an XML
 * declaration.
 */
public class XMLSerializer implements MessageSerializer {

	/**
	 * serializer type id
	 */
	public static final String TYPE_NAME = "out.xml";

	static final String CHARSET = "UTF-8";

	/**
	 * Names the same charset as CHARSET; the value goes into the Content-Type header during
	 * serialization and is also returned by getContentType.
	 */
	static final String CONTENT_TYPE = "text/xml; charset=UTF-8";

	public XMLSerializer() {
	}

	@Override
	public void configure(String processScenarioId, MessageSerializationConfig messageSerializerConfig) {
		// the XML format has no settings
	}

	@Override
	public void serializeMessage(Message msg, OutputStream out, Map<String, Object> requestProperties)
			throws EpiBaseException {
		// Delegates with a null callback, so no Content-Type header is set on this path.
		serializeMessage(msg, out, requestProperties, null);
	}

	@Override
	public void serializeMessage(Message msg, OutputStream out, Map<String, Object> requestProperties,
			HeaderCallback callback) throws EpiBaseException {
		// Declared outside the try so the finally block can close it; it stays null when the
		// message is null.
		DOMRepresentation rep = null;
		try {
			rep = msg != null ? (DOMRepresentation) msg.getContent(DOMRepresentation.class) : null;
			// A message without DOM content, or one whose document is null, is refused before
			// anything is written to out.
			if (rep == null || rep.getDocument() == null) {
				throw new TechnicalException(
						LocalizedStringRepository.get("exception.message_couldn't_be_serialized_as_xml."), false);
			}
			// The header is set before writing, so it is known before any body bytes reach out.
			if (callback != null) {
				callback.setHeader("Content-Type", CONTENT_TYPE);
			}
			XMLHelper.writeNode(out, rep.getDocument());
		} catch (IOException e) {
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
		return CONTENT_TYPE;
	}

	@Override
	public String getCharsetName() {
		return CHARSET;
	}

	@Override
	public String getDefaultFileEnding() {
		return "xml";
	}

	@Override
	public boolean isBinary() {
		return false;
	}

	@Override
	public void setTargetIsCreatedNew(boolean createdNew) {
	}
}
