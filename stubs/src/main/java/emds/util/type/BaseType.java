/* Stand-in for the integration server's type system (host API, not part of the adapters). */
package emds.util.type;

/** A variable type of the process engine: a name and the Java class its values have. */
public interface BaseType {

	/** The Java class every non-null value of this type is assignable to. */
	Class<?> getJavaClass();

	/** The type name shown to users, e.g. "string". */
	String getTypename();
}
