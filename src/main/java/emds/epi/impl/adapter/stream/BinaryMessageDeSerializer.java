package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * De-serializer "in.binary": reads the whole stream unchanged into a binary message. The
 * properties (e.g. the HTTP headers) become the message properties, their "Content-Type" the
 * content type of the message.
 */
public class BinaryMessageDeSerializer implements MessageDeSerializer {

	/**
	 * serializer type id
	 */
	public static final String TYPE_NAME = "in.binary";

	/**
	 * message type of the messages created
	 */
	public static final QName BINARY_MESSAGE_TYPE = new QName("urn:emds", "binary");

	/**
	 * content type if the properties name none
	 */
	public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

	public BinaryMessageDeSerializer() {
	}

	@Override
	public void configure(String processScenarioID, MessageSerializationConfig messageDeSerializerConfig) {
		// the binary format has no settings
	}

	@Override
	public Message createMessageFromStream(InputStream in, Map<String, String> properties, boolean optimizeForMassData)
			throws EpiBaseException {
		if (in == null) {
			throw new TechnicalException("No input stream to read a binary message from", false);
		}
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		BinaryMessageBuilder builder = null;
		try {
			builder = msgStore.getMessageBuilder(BINARY_MESSAGE_TYPE, properties, BinaryMessageBuilder.class,
					optimizeForMassData);
			builder.loadBinaryMessage(getContentType(properties), in);
			return builder.getMessage();
		} catch (EpiBaseException e) {
			throw e;
		} catch (Exception e) {
			throw new TechnicalException(e, false);
		} finally {
			if (builder != null) {
				builder.close();
			}
		}
	}

	/**
	 * @return the "Content-Type" of the properties (any case of the key), else
	 *         application/octet-stream
	 */
	static String getContentType(Map<String, String> properties) {
		if (properties != null) {
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				if ("Content-Type".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null
						&& entry.getValue().trim().length() > 0) {
					return entry.getValue().trim();
				}
			}
		}
		return DEFAULT_CONTENT_TYPE;
	}

	@Override
	public void resetState() throws EpiBaseException {
	}

	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException {
		return null;
	}

	@Override
	public String inferEncoding(InputStream extStream) {
		return null;
	}
}
