/* Stand-in for the integration server's model factory (host API, not part of the adapters): creates default
 * serializer settings by type id. */
package emds.epi.impl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Model factory (singleton).
 */
public class OrchestraModelImpl {

	/** the serializer type ids the server knows */
	public static final List<String> SERIALIZER_TYPES = Collections
			.unmodifiableList(Arrays.asList("in.xml", "out.xml", "in.binary", "out.binary"));

	private static final OrchestraModelImpl INSTANCE = new OrchestraModelImpl();

	private OrchestraModelImpl() {
	}

	public static OrchestraModelImpl getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates the default settings for a serializer type: a plain config for the known type ids
	 * ("in.xml", "out.xml", "in.binary", "out.binary"), or a new instance when the type id is the
	 * class name of a settings class (e.g. the SOAP serializer settings).
	 *
	 * @throws EpiBaseException for an unknown type id
	 */
	public MessageSerializationConfig newSerializer(String serializerTypeName) throws EpiBaseException {
		if (SERIALIZER_TYPES.contains(serializerTypeName)) {
			return new MessageSerializationConfig(serializerTypeName);
		}
		try {
			Class<?> type = Class.forName(serializerTypeName);
			if (MessageSerializationConfig.class.isAssignableFrom(type)) {
				return (MessageSerializationConfig) type.getDeclaredConstructor().newInstance();
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new TechnicalException("Unknown serializer type: " + serializerTypeName, e, false);
		}
		throw new TechnicalException("Unknown serializer type: " + serializerTypeName, false);
	}

	/**
	 * @param inbound true for de-serializers ("in.*"), false for serializers ("out.*")
	 * @return the known serializer type ids of that direction
	 */
	public List<String> getSerializerTypeNames(boolean inbound) {
		String prefix = inbound ? "in." : "out.";
		return SERIALIZER_TYPES.stream().filter(t -> t.startsWith(prefix)).toList();
	}
}
