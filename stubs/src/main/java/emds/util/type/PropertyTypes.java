/* Stand-in for the integration server's predefined variable types (host API, not part of the adapters). */
package emds.util.type;

import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The predefined variable types. DATE and DATETIME hold XMLGregorianCalendar values (see
 * {@link SimpleTypes}), DURATION holds javax.xml.datatype.Duration.
 */
public enum PropertyTypes implements BaseType {
	STRING("string", String.class),
	BOOLEAN("boolean", Boolean.class),
	INT("int", Integer.class),
	LONG("long", Long.class),
	FLOAT("float", Float.class),
	DOUBLE("double", Double.class),
	DATE("date", XMLGregorianCalendar.class),
	DATETIME("dateTime", XMLGregorianCalendar.class),
	DURATION("duration", javax.xml.datatype.Duration.class),
	MESSAGE("message", Message.class),
	MESSAGELIST("messagelist", MessageList.class);

	private final String typename;

	private final Class<?> javaClass;

	PropertyTypes(String typename, Class<?> javaClass) {
		this.typename = typename;
		this.javaClass = javaClass;
	}

	@Override
	public Class<?> getJavaClass() {
		return javaClass;
	}

	@Override
	public String getTypename() {
		return typename;
	}

	@Override
	public String toString() {
		return typename;
	}
}
