/* Stand-in for the integration server's interface parameter (host API, not part of the adapters):
 * one named, typed entry of a ServiceInterface or channel parameter list, kept in persisted configs. */
package emds.util.type;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;

import java.io.Serializable;

/** A named, typed parameter with its direction (usage pattern). */
public class Parameter implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** Direction of a parameter, seen from the process. */
	public enum UsagePattern {
		/** passed in to the process */
		INPUT,
		/** returned by the process */
		OUTPUT,
		/** passed in and returned */
		IN_OUT,
		/** process-local, never exchanged */
		LOCAL
	}

	private String name;

	private BaseType type;

	private UsagePattern usagePattern;

	private boolean required;

	private String description;

	private Reference<MessageType> messageType;

	public Parameter(String name, BaseType type, UsagePattern usage) {
		this(name, type, usage, false, null);
	}

	public Parameter(String name, BaseType type, UsagePattern usage, boolean required, String description) {
		this.name = name;
		this.type = type;
		this.usagePattern = usage;
		this.required = required;
		this.description = description;
	}

	/** Copy constructor. */
	public Parameter(Parameter other) {
		this(other.name, other.type, other.usagePattern, other.required, other.description);
		this.messageType = other.messageType;
	}

	public String getName() {
		return name;
	}

	public BaseType getType() {
		return type;
	}

	public UsagePattern getUsagePattern() {
		return usagePattern;
	}

	public void setUsagePattern(UsagePattern usagePattern) {
		this.usagePattern = usagePattern;
	}

	public boolean isRequired() {
		return required;
	}

	public String getDescription() {
		return description;
	}

	/** The message type of a MESSAGE parameter (used for the WSDL), or null. */
	public Reference<MessageType> getMessageType() {
		return messageType;
	}

	public void setMessageType(Reference<MessageType> messageType) {
		this.messageType = messageType;
	}

	@Override
	public Parameter clone() {
		return new Parameter(this);
	}

	@Override
	public String toString() {
		return name + " : " + (type != null ? type.getTypename() : "?") + " (" + usagePattern + (required ? ", required" : "") + ")";
	}
}
