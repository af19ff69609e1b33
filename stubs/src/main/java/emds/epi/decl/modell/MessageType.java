/* Stand-in for the integration server's message type element (host API, not part of the adapters): the
 * root element of a structured message and the names of its child elements. */
package emds.epi.decl.modell;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Message type of a scenario: a structured message whose XML root element is the root name.
 */
public class MessageType extends ModelElement {

	private static final long serialVersionUID = 1L;

	/** QName of the message's XML root element */
	private QName rootName;

	/** local names of the root's child elements, in document order */
	private List<String> elementNames = new ArrayList<>();

	public MessageType() {
	}

	/**
	 * @param name display name of the type
	 * @param rootName QName of the message's root element
	 * @param elementNames names of the root's child elements (optional)
	 */
	public MessageType(String name, QName rootName, String... elementNames) {
		this.name = name;
		this.rootName = rootName;
		for (String e : elementNames) {
			this.elementNames.add(e);
		}
	}

	/**
	 * @return the QName of the message's XML root element
	 */
	public QName getMessageTypeRootName() {
		return rootName;
	}

	/**
	 * @return the live list of the root's child element names
	 */
	public List<String> getElementNames() {
		return elementNames;
	}
}
