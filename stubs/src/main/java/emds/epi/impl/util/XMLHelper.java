/* Stand-in for the integration server's XML helper (host internals, not part of the adapters):
 * JDK DOM parsing and serialization. */
package emds.epi.impl.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Static DOM helpers. */
public final class XMLHelper {

	private static final String DEFAULT_ENCODING = "UTF-8";

	private XMLHelper() {
	}

	/** A new namespace-aware DocumentBuilder (external entities are not resolved). */
	public static DocumentBuilder getDocumentBuilder() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		}
		catch (ParserConfigurationException | IllegalArgumentException e) {
			// a parser without these settings still works
		}
		try {
			return factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			throw new IllegalStateException("No XML parser available", e);
		}
	}

	/**
	 * The first child element with this name ("*" matches any). The name is compared with the local
	 * name and with the qualified name, so "set" matches D:set.
	 *
	 * @return the element or null
	 */
	public static Element getFirstChildElement(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		return nextElement(parent.getFirstChild(), name);
	}

	/** The next sibling element with this name ("*" matches any), or null. */
	public static Element getNextSiblingElement(Element element, String name) {
		if (element == null) {
			return null;
		}
		return nextElement(element.getNextSibling(), name);
	}

	/** The text content of the element (all descendant text), or null for null. */
	public static String getTextContent(Element element) {
		return element != null ? element.getTextContent() : null;
	}

	/** True when the element has child elements. */
	public static boolean isComplexElement(Element element) {
		return getFirstChildElement(element, "*") != null;
	}

	/**
	 * Serializes a node to a String.
	 *
	 * @param encoding the encoding named in the XML declaration
	 * @param omitXmlDeclaration true to leave out the XML declaration
	 */
	public static String serialize(Node node, String encoding, boolean omitXmlDeclaration) throws IOException {
		StringWriter writer = new StringWriter();
		try {
			transform(node, new StreamResult(writer), encoding, omitXmlDeclaration);
		}
		catch (TransformerException e) {
			throw new IOException("Failed to serialize XML: " + e.getMessage(), e);
		}
		return writer.toString();
	}

	/** Writes the node as UTF-8 XML with a declaration; the stream is not closed. */
	public static void writeNode(OutputStream out, Node node) throws IOException {
		try {
			writeNode(out, node, DEFAULT_ENCODING, false);
		}
		catch (TransformerException e) {
			throw new IOException("Failed to write XML: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the node in the encoding; the stream is not closed.
	 *
	 * @param omitXmlDeclaration true to leave out the XML declaration
	 */
	public static void writeNode(OutputStream out, Node node, String encoding, boolean omitXmlDeclaration) throws TransformerException {
		transform(node, new StreamResult(out), encoding, omitXmlDeclaration);
		try {
			out.flush();
		}
		catch (IOException e) {
			throw new TransformerException(e);
		}
	}

	/** Appends a new namespaced child element holding the text and returns it. */
	public static Element createChildElementAndContentNS(Document doc, Element parent, String namespace, String qualifiedName, String text) {
		Element child = doc.createElementNS(namespace, qualifiedName);
		if (text != null) {
			child.appendChild(doc.createTextNode(text));
		}
		parent.appendChild(child);
		return child;
	}

	private static void transform(Node node, Result result, String encoding, boolean omitXmlDeclaration) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding != null ? encoding : DEFAULT_ENCODING);
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
		transformer.transform(new DOMSource(node), result);
	}

	private static Element nextElement(Node node, String name) {
		for (Node n = node; n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && matches(n, name)) {
				return (Element)n;
			}
		}
		return null;
	}

	private static boolean matches(Node n, String name) {
		if (name == null || "*".equals(name)) {
			return true;
		}
		String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
		return name.equals(local) || name.equals(n.getNodeName());
	}
}
