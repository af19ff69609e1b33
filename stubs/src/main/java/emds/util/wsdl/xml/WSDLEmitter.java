/* Stand-in for the integration server's WSDL library (host API, not part of the adapters): writes a WSDL as a DOM element. */
package emds.util.wsdl.xml;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.util.wsdl.WSDL;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.WSDLImport;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Emits one WSDL of a composition as a WSDL 1.1 {@code wsdl:definitions} element (SOAP 1.1
 * document/literal binding over HTTP). Every namespace gets a prefix, so element references in
 * QName attributes are unambiguous.
 */
public class WSDLEmitter {

	public static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
	public static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
	public static final String XSD_NS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
	public static final String HTTP_TRANSPORT = "http://schemas.xmlsoap.org/soap/http";

	public WSDLEmitter() {
	}

	/**
	 * The definitions element of wsdl (in a new document). baseLocation is put in front of every
	 * import location ("" keeps them relative).
	 */
	public Element exportWSDL(WSDLComposition composition, WSDL wsdl, String baseLocation) throws EpiBaseException {
		if (wsdl == null) {
			throw new TechnicalException("No such WSDL in the composition", false);
		}
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			doc = dbf.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new TechnicalException(e, false);
		}
		String tns = wsdl.getTargetNamespace();
		Map<String, String> prefixes = new LinkedHashMap<String, String>();

		Element defs = doc.createElementNS(WSDL_NS, "wsdl:definitions");
		doc.appendChild(defs);
		declare(defs, "wsdl", WSDL_NS);
		declare(defs, "soap", SOAP_NS);
		declare(defs, "xsd", XSD_NS);
		if (tns.length() > 0) {
			declare(defs, "tns", tns);
			prefixes.put(tns, "tns");
			defs.setAttribute("targetNamespace", tns);
		}
		if (wsdl.getServiceName() != null) {
			defs.setAttribute("name", wsdl.getServiceName().getLocalPart());
		}
		for (WSDL.Message m : wsdl.getMessages()) {
			prefix(defs, prefixes, m.getElement());
		}

		String base = baseLocation != null ? baseLocation : "";
		for (WSDLImport imp : wsdl.getImports()) {
			Element e = wsdlElement(defs, "import");
			e.setAttribute("namespace", imp.getNamespace());
			e.setAttribute("location", base + imp.getLocation());
		}

		if (!wsdl.getElements().isEmpty()) {
			Element types = wsdlElement(defs, "types");
			Map<String, Element> schemas = new LinkedHashMap<String, Element>();
			for (WSDL.SchemaElement se : wsdl.getElements()) {
				String ns = se.getName().getNamespaceURI();
				Element schema = schemas.get(ns);
				if (schema == null) {
					schema = doc.createElementNS(XSD_NS, "xsd:schema");
					if (ns.length() > 0) {
						schema.setAttribute("targetNamespace", ns);
					}
					schema.setAttribute("elementFormDefault", "qualified");
					types.appendChild(schema);
					schemas.put(ns, schema);
				}
				schema.appendChild(schemaElement(doc, se));
			}
		}

		for (WSDL.Message m : wsdl.getMessages()) {
			Element msg = wsdlElement(defs, "message");
			msg.setAttribute("name", m.getName());
			if (m.getElement() != null) {
				Element part = wsdlElement(msg, "part");
				part.setAttribute("name", "parameters");
				part.setAttribute("element", qname(prefixes, m.getElement()));
			}
		}

		List<WSDL.Operation> operations = wsdl.getOperations();
		if (!operations.isEmpty()) {
			String baseName = wsdl.getPortBaseName();
			Element portType = wsdlElement(defs, "portType");
			portType.setAttribute("name", baseName + "PortType");
			for (WSDL.Operation op : operations) {
				Element o = wsdlElement(portType, "operation");
				o.setAttribute("name", op.getName());
				if (op.getDocumentation() != null) {
					wsdlElement(o, "documentation").setTextContent(op.getDocumentation());
				}
				wsdlElement(o, "input").setAttribute("message", local(prefixes, tns, op.getInput()));
				if (op.getOutput() != null) {
					wsdlElement(o, "output").setAttribute("message", local(prefixes, tns, op.getOutput()));
				}
			}

			Element binding = wsdlElement(defs, "binding");
			binding.setAttribute("name", baseName + "Binding");
			binding.setAttribute("type", local(prefixes, tns, baseName + "PortType"));
			Element soapBinding = soapElement(binding, "binding");
			soapBinding.setAttribute("style", "document");
			soapBinding.setAttribute("transport", HTTP_TRANSPORT);
			for (WSDL.Operation op : operations) {
				Element o = wsdlElement(binding, "operation");
				o.setAttribute("name", op.getName());
				soapElement(o, "operation").setAttribute("soapAction", "");
				soapElement(wsdlElement(o, "input"), "body").setAttribute("use", "literal");
				if (op.getOutput() != null) {
					soapElement(wsdlElement(o, "output"), "body").setAttribute("use", "literal");
				}
			}

			if (wsdl.getServiceName() != null) {
				Element service = wsdlElement(defs, "service");
				service.setAttribute("name", wsdl.getServiceName().getLocalPart());
				Element port = wsdlElement(service, "port");
				port.setAttribute("name", baseName + "Port");
				port.setAttribute("binding", local(prefixes, tns, baseName + "Binding"));
				soapElement(port, "address").setAttribute("location", wsdl.getAddress() != null ? wsdl.getAddress() : "");
			}
		}
		return defs;
	}

	private static Element schemaElement(Document doc, WSDL.SchemaElement se) {
		Element el = doc.createElementNS(XSD_NS, "xsd:element");
		el.setAttribute("name", se.getName().getLocalPart());
		Element type = doc.createElementNS(XSD_NS, "xsd:complexType");
		el.appendChild(type);
		Element seq = doc.createElementNS(XSD_NS, "xsd:sequence");
		type.appendChild(seq);
		if (se.getChildren().isEmpty()) {
			Element any = doc.createElementNS(XSD_NS, "xsd:any");
			any.setAttribute("processContents", "lax");
			any.setAttribute("minOccurs", "0");
			any.setAttribute("maxOccurs", "unbounded");
			seq.appendChild(any);
		} else {
			for (String child : se.getChildren()) {
				Element c = doc.createElementNS(XSD_NS, "xsd:element");
				c.setAttribute("name", child);
				c.setAttribute("type", "xsd:anyType");
				c.setAttribute("minOccurs", "0");
				seq.appendChild(c);
			}
		}
		Element anyAttr = doc.createElementNS(XSD_NS, "xsd:anyAttribute");
		anyAttr.setAttribute("processContents", "lax");
		type.appendChild(anyAttr);
		return el;
	}

	private static void declare(Element e, String prefix, String ns) {
		e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, ns);
	}

	private static void prefix(Element defs, Map<String, String> prefixes, QName name) {
		if (name == null || name.getNamespaceURI().length() == 0 || prefixes.containsKey(name.getNamespaceURI())) {
			return;
		}
		String prefix = "ns" + prefixes.size();
		prefixes.put(name.getNamespaceURI(), prefix);
		declare(defs, prefix, name.getNamespaceURI());
	}

	private static String qname(Map<String, String> prefixes, QName name) {
		String prefix = prefixes.get(name.getNamespaceURI());
		return prefix != null ? prefix + ":" + name.getLocalPart() : name.getLocalPart();
	}

	private static String local(Map<String, String> prefixes, String tns, String localName) {
		return qname(prefixes, new QName(tns, localName));
	}

	private static Element wsdlElement(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElementNS(WSDL_NS, "wsdl:" + name);
		parent.appendChild(e);
		return e;
	}

	private static Element soapElement(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElementNS(SOAP_NS, "soap:" + name);
		parent.appendChild(e);
		return e;
	}
}
