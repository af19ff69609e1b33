/* Stand-in for the integration server's serializer settings bean (host API, not part of the adapters):
 * names the serializer type ("in.xml", "out.binary", ...). */
package emds.epi.decl.modell;

import java.io.Serializable;
import java.util.List;

/**
 * Settings of a message (de)serializer. The type name has the form "&lt;in|out&gt;.&lt;format&gt;",
 * e.g. "in.xml" or "out.binary". Subclasses that set no type name (e.g. the SOAP settings) are
 * named by their class name.
 */
public class MessageSerializationConfig implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** type id of the serializer; null means the class name */
	private String serializerTypeName;

	public MessageSerializationConfig() {
	}

	public MessageSerializationConfig(String serializerTypeName) {
		this.serializerTypeName = serializerTypeName;
	}

	/**
	 * @return the serializer type id
	 */
	public String getSerializerTypeName() {
		return serializerTypeName != null ? serializerTypeName : getClass().getName();
	}

	/**
	 * @return the content type a serializer of this type writes by default ("text/xml" for XML,
	 *         "application/octet-stream" for binary, else null)
	 */
	public String getDefaultContentType() {
		String type = getSerializerTypeName();
		if (type.endsWith(".xml")) {
			return "text/xml";
		}
		if (type.endsWith(".binary")) {
			return "application/octet-stream";
		}
		return null;
	}

	/**
	 * Adds the model references of these settings (none for the plain settings).
	 */
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
	}

	/**
	 * @return a copy of the runtime class with all fields copied
	 */
	@Override
	public MessageSerializationConfig clone() {
		try {
			return (MessageSerializationConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return getSerializerTypeName();
	}
}
