/* Stand-in for the integration server's WSDL library (host API, not part of the adapters): builds the WSDL of a simple SOAP service. */
package emds.util.wsdl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.type.Parameter;
import emds.util.type.Parameter.UsagePattern;
import emds.util.type.PropertyTypes;

import javax.xml.namespace.QName;

/**
 * Builds the WSDL composition of a SOAP document/literal service with one operation from the
 * operation's service interface: the MESSAGE parameter used as input gives the request element,
 * the one used as output the response element (their message types' root names), and a
 * MESSAGELIST parameter means SOAP attachments. Elements in other namespaces than the target
 * namespace go into one extra WSDL per namespace.
 */
public class WSDLSimpleSoapBuilder {

	private final ProcessScenarioReader reader;
	private final String targetNamespace;

	public WSDLSimpleSoapBuilder(ProcessScenarioReader reader, String targetNamespace) {
		this.reader = reader;
		this.targetNamespace = targetNamespace != null ? targetNamespace : "";
	}

	/** The composition whose main WSDL defines serviceName at the port's URL. */
	public WSDLComposition generateWSDL(QName serviceName, SOAPPortData port, Reference<ServiceInterface> operation)
			throws EpiBaseException {
		ServiceInterface si = operation != null ? reader.load(operation) : null;
		if (si == null) {
			throw new TechnicalException("Operation not found: " + operation, false);
		}
		WSDLComposition composition = new WSDLComposition();
		WSDL main = new WSDL(targetNamespace);
		composition.addWSDL(main);

		QName request = null;
		QName response = null;
		boolean attachments = false;
		for (Parameter p : si.getParameter()) {
			if (p.getType() == PropertyTypes.MESSAGELIST) {
				attachments = true;
				continue;
			}
			if (p.getType() != PropertyTypes.MESSAGE || p.getMessageType() == null) {
				continue;
			}
			UsagePattern usage = p.getUsagePattern();
			QName root = declareElement(composition, main, p.getMessageType());
			if (root == null) {
				continue;
			}
			if ((usage == UsagePattern.INPUT || usage == UsagePattern.IN_OUT) && request == null) {
				request = root;
			}
			if ((usage == UsagePattern.OUTPUT || usage == UsagePattern.IN_OUT) && response == null) {
				response = root;
			}
		}

		String base = serviceName.getLocalPart();
		String opName = si.getName() != null && si.getName().length() > 0 ? si.getName().replace(' ', '_') : base;
		main.addMessage(base + "Request", request);
		boolean oneWay = si.getExchangePattern() == ServiceExchangePattern.REQUEST;
		if (!oneWay) {
			main.addMessage(base + "Response", response);
		}
		String doc = attachments ? "Messages may carry SOAP attachments (multipart/related)." : null;
		main.addOperation(opName, base + "Request", oneWay ? null : base + "Response", doc);
		main.setService(serviceName, port != null ? port.getServiceURL() : null);
		return composition;
	}

	/** Puts the message type's root element into the WSDL of its namespace; returns its name. */
	private QName declareElement(WSDLComposition composition, WSDL main, Reference<MessageType> ref) {
		MessageType type = reader.load(ref);
		if (type == null || type.getMessageTypeRootName() == null) {
			return null;
		}
		QName root = type.getMessageTypeRootName();
		String ns = root.getNamespaceURI();
		WSDL target = main;
		if (ns.length() > 0 && !ns.equals(targetNamespace)) {
			target = composition.getWSDLByNamespace(ns);
			if (target == null) {
				target = new WSDL(ns);
				composition.addWSDL(target);
			}
		}
		target.addElement(new QName(ns, root.getLocalPart()), type.getElementNames());
		return new QName(ns, root.getLocalPart());
	}
}
