/* Stand-in for the integration server's message API (host API, not part of the adapters): message store service, registered as "MessageStore". */
package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The message store: hands out message builders and the message list factory.
 */
public interface MessageStore {

	/**
	 * Returns a builder of the given type ({@link BinaryMessageBuilder}, {@link MessageDOMBuilder},
	 * {@link MessageStreamBuilder}, {@link RemoteMessageBuilder}, {@link MessageConstructor}) for a
	 * volatile message. props (may be null) become the message properties.
	 */
	<T> T getMessageBuilder(QName messageType, Map<String, String> props, Class<T> builderType, boolean optimizeForMassData)
			throws EpiBaseException;

	/** As above, with the quality of service of the message. */
	<T> T getMessageBuilder(QName messageType, Map<String, String> props, Class<T> builderType, QualityOfService qos,
			boolean optimizeForMassData) throws EpiBaseException;

	MessageListFactory getMessageListFactory();
}
