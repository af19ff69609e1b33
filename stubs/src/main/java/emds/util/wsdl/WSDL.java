/* Stand-in for the integration server's WSDL library (host API, not part of the adapters): one WSDL 1.1 document of a composition. */
package emds.util.wsdl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The content of one WSDL 1.1 document: imports, schema elements (types), messages, one port type
 * with its SOAP document/literal binding, and the service. A WSDL that only carries the schema of
 * a foreign namespace has no port type, binding or service.
 */
public class WSDL {

	/** A global schema element: a message root with its (optional) child element names. */
	public static class SchemaElement {
		private final QName name;
		private final List<String> children;

		SchemaElement(QName name, List<String> children) {
			this.name = name;
			this.children = children != null ? new ArrayList<String>(children) : new ArrayList<String>();
		}

		public QName getName() {
			return name;
		}

		/** Local names of the child elements (qualified in the element's namespace), in order. */
		public List<String> getChildren() {
			return Collections.unmodifiableList(children);
		}
	}

	/** A wsdl:message with at most one part, which refers to a schema element. */
	public static class Message {
		private final String name;
		private final QName element;

		Message(String name, QName element) {
			this.name = name;
			this.element = element;
		}

		public String getName() {
			return name;
		}

		/** The element of the part "parameters"; null for a message without parts. */
		public QName getElement() {
			return element;
		}
	}

	/** An operation of the port type (and binding). */
	public static class Operation {
		private final String name;
		private final String input;
		private final String output;
		private final String documentation;

		Operation(String name, String input, String output, String documentation) {
			this.name = name;
			this.input = input;
			this.output = output;
			this.documentation = documentation;
		}

		public String getName() {
			return name;
		}

		/** Name of the input message (in this WSDL's namespace). */
		public String getInput() {
			return input;
		}

		/** Name of the output message; null for a one-way operation. */
		public String getOutput() {
			return output;
		}

		public String getDocumentation() {
			return documentation;
		}
	}

	private String identifier;
	private final String targetNamespace;
	private final List<WSDLImport> imports = new ArrayList<WSDLImport>();
	private final List<SchemaElement> elements = new ArrayList<SchemaElement>();
	private final List<Message> messages = new ArrayList<Message>();
	private final List<Operation> operations = new ArrayList<Operation>();
	private QName serviceName;
	private String address;

	public WSDL(String targetNamespace) {
		this.targetNamespace = targetNamespace != null ? targetNamespace : "";
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	/** Adds a wsdl:import. */
	public void add(WSDLImport wsdlImport) {
		imports.add(wsdlImport);
	}

	public List<WSDLImport> getImports() {
		return Collections.unmodifiableList(imports);
	}

	/** Adds a schema element unless one with that name is there. */
	void addElement(QName name, List<String> children) {
		for (SchemaElement e : elements) {
			if (e.getName().equals(name)) {
				return;
			}
		}
		elements.add(new SchemaElement(name, children));
	}

	public List<SchemaElement> getElements() {
		return Collections.unmodifiableList(elements);
	}

	void addMessage(String name, QName element) {
		messages.add(new Message(name, element));
	}

	public List<Message> getMessages() {
		return Collections.unmodifiableList(messages);
	}

	void addOperation(String name, String input, String output, String documentation) {
		operations.add(new Operation(name, input, output, documentation));
	}

	public List<Operation> getOperations() {
		return Collections.unmodifiableList(operations);
	}

	/** The service this WSDL defines, or null. */
	public QName getServiceName() {
		return serviceName;
	}

	/** The soap:address of the service port. */
	public String getAddress() {
		return address;
	}

	void setService(QName serviceName, String address) {
		this.serviceName = serviceName;
		this.address = address;
	}

	/** Base name of the port type, binding and port: the service's local name. */
	public String getPortBaseName() {
		return serviceName != null ? serviceName.getLocalPart() : "Service";
	}
}
