/* Stand-in for the integration server's message store (host API, not part of the adapters): XML parse and serialize for message content. */
package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Parses XML content into a namespace-aware DOM and writes a DOM back as UTF-8 bytes.
 */
final class XmlContent {

	private XmlContent() {
	}

	/** Parses the stream; a parse failure becomes a TechnicalException. */
	static Document parse(InputStream in) throws EpiBaseException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			return factory.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new TechnicalException("content is not well-formed XML: " + e.getMessage(), e, false);
		}
	}

	static Document parse(byte[] data) throws EpiBaseException {
		return parse(new ByteArrayInputStream(data));
	}

	/**
	 * True when the bytes may be XML: the content type names XML, or the first non-blank
	 * character (after a UTF-8 byte order mark) is '<'.
	 */
	static boolean looksLikeXml(String contentType, byte[] data) {
		if (contentType != null && contentType.toLowerCase().contains("xml")) {
			return true;
		}
		int i = 0;
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
			i = 3;
		}
		while (i < data.length && Character.isWhitespace((char) data[i])) {
			i++;
		}
		return i < data.length && data[i] == '<';
	}

	/** Writes the document as UTF-8 bytes with an XML declaration. */
	static byte[] serialize(Document document) throws EpiBaseException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			throw new TechnicalException("failed to serialize XML content: " + e.getMessage(), e, false);
		}
	}
}
