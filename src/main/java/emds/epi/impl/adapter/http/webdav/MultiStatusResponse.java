/*
 * Builds a DAV multistatus XML document step by step using a stack of open elements.
 * createResponse and the createElement methods append a child to the top element and push it,
 * close pops it, and addHRef, addStatus and createSimpleElement append to the top without pushing.
 * Callers must pair each push with a close. save serializes the whole document and sends it as a
 * 207 reply.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.impl.util.XMLHelper;
import emds.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;

import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MultiStatusResponse {

	static final String DAV_NS = "DAV:";

	private Document result;
	/**
	 * The bottom entry is the multistatus root; closing more often than opening empties the stack
	 * and the next peek throws.
	 */
	private Stack<Element> elementStack = new Stack<Element>();

	public MultiStatusResponse() {
		result = XMLHelper.getDocumentBuilder().newDocument();
		Element multistatus = result.createElementNS(DAV_NS, "D:multistatus");
		multistatus.setAttribute("xmlns:D", DAV_NS);
		result.appendChild(multistatus);
		elementStack.push(multistatus);
	}

	public void createResponse() {
		Element response = result.createElementNS(DAV_NS, "D:response");
		elementStack.peek().appendChild(response);
		elementStack.push(response);
	}

	public void addHRef(String resourceURL) {
		XMLHelper.createChildElementAndContentNS(result, elementStack.peek(), DAV_NS, "D:href", resourceURL);
	}

	public void addStatus(int status, String text) {
		XMLHelper.createChildElementAndContentNS(result, elementStack.peek(), DAV_NS, "D:status", "HTTP/1.1 " + status + " " + text);
	}

	public void createElement(String name) {
		createElement(new QName(DAV_NS, "D:"+name));
	}

	public void createElement(QName name) {
		// The local part is used as the qualified name, so a prefixed name such as D:prop keeps
		// its prefix.
		Element element = result.createElementNS(name.getNamespaceURI(), name.getLocalPart());
		elementStack.peek().appendChild(element);
		elementStack.push(element);
	}

	public Element createSimpleElement(QName name,String value) {
		Element element = result.createElementNS(name.getNamespaceURI(), name.getLocalPart());
		elementStack.peek().appendChild(element);
		// A null or empty value leaves an empty element, as used for bare property names.
		if (value != null && value.length() > 0)
			element.appendChild(result.createTextNode(value));
		return element;
	}
	
	public Element createSimpleElement(String name,String value) {
		return createSimpleElement(new QName(DAV_NS, "D:"+name),value);
	}
	

	public void close() {
		elementStack.pop();
	}

	/**
	 * Transformation errors are only logged, so the stream may be empty or partial afterwards.
	 */
	public void writeTo(OutputStream out) throws IOException {
		try {
			XMLHelper.writeNode(out,result,"UTF-8",false);
		} catch (TransformerException e) {
			LogHelper.logError("failed to write response",e);
		}
	}

	public void save(HttpServletResponse resp) throws IOException {
		// Buffered first so Content-Length can be set exactly before any body bytes are sent.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		resp.setContentType("application/xml; charset=\"utf-8\"");
		writeTo(bout);
		resp.setStatus(207);
		resp.setHeader("DAV", "1");
		resp.setHeader("DEPTH", "1");
		resp.setContentLength(bout.size());
		bout.writeTo(resp.getOutputStream());
		resp.getOutputStream().flush();
	}
}
