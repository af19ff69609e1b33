package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.orcdata.MessageStreamWriter;
import emds.epi.impl.adapter.stream.BinaryMessageDeSerializer;
import emds.epi.impl.adapter.stream.BinaryMessageSerializer;
import emds.epi.impl.adapter.stream.XMLMessageDeSerializer;
import emds.epi.impl.adapter.stream.XMLSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Creates the serializers ("out.xml", "out.binary") and de-serializers ("in.xml", "in.binary") of
 * the adapters from their configuration. Without a configuration the standard behaviour applies:
 * XML content is read and written as structured message, anything else as binary data.
 */
public final class MessageSerializerFactoryImpl implements MessageSerializerFactory {

	private static final MessageSerializerFactoryImpl INSTANCE = new MessageSerializerFactoryImpl();

	private MessageSerializerFactoryImpl() {
	}

	/**
	 * @return the factory
	 */
	public static MessageSerializerFactoryImpl getInstance() {
		return INSTANCE;
	}

	/**
	 * @return a new, configured serializer for the configuration's type; the standard serializer
	 *         if the configuration is null
	 * @throws EpiBaseException
	 *             if the type is no known serializer type
	 */
	@Override
	public MessageSerializer createMessageSerializer(String processScenarioID, MessageSerializationConfig cfg)
			throws EpiBaseException {
		MessageSerializer serializer;
		String type = cfg != null ? cfg.getSerializerTypeName() : null;
		if (cfg == null) {
			serializer = new StandardSerializer();
		} else if (XMLSerializer.TYPE_NAME.equals(type)) {
			serializer = new XMLSerializer();
		} else if (BinaryMessageSerializer.TYPE_NAME.equals(type)) {
			serializer = new BinaryMessageSerializer();
		} else {
			throw new TechnicalException("Unknown serializer type: " + type, false);
		}
		serializer.configure(processScenarioID, cfg);
		return serializer;
	}

	/**
	 * @return a new, configured de-serializer for the configuration's type; the standard
	 *         de-serializer if the configuration is null
	 * @throws EpiBaseException
	 *             if the type is no known de-serializer type
	 */
	@Override
	public MessageDeSerializer createMessageDeSerializer(String processScenarioID, MessageSerializationConfig cfg)
			throws EpiBaseException {
		MessageDeSerializer deSerializer;
		String type = cfg != null ? cfg.getSerializerTypeName() : null;
		if (cfg == null) {
			deSerializer = new StandardDeSerializer();
		} else if (XMLMessageDeSerializer.TYPE_NAME.equals(type)) {
			deSerializer = new XMLMessageDeSerializer();
		} else if (BinaryMessageDeSerializer.TYPE_NAME.equals(type)) {
			deSerializer = new BinaryMessageDeSerializer();
		} else {
			throw new TechnicalException("Unknown de-serializer type: " + type, false);
		}
		deSerializer.configure(processScenarioID, cfg);
		return deSerializer;
	}

	/**
	 * @return true if the content type names XML (text/xml, application/xml, ...+xml)
	 */
	static boolean isXmlContentType(String contentType) {
		if (contentType == null) {
			return false;
		}
		String base = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
		return base.equals("text/xml") || base.equals("application/xml") || base.endsWith("+xml");
	}

	/**
	 * Standard de-serializer: XML content types give a structured message, anything else a binary
	 * one.
	 */
	static final class StandardDeSerializer implements MessageDeSerializer {

		@Override
		public void configure(String processScenarioId, MessageSerializationConfig config) {
		}

		@Override
		public Message createMessageFromStream(InputStream in, Map<String, String> properties, boolean optimizeForMassData)
				throws EpiBaseException {
			String contentType = null;
			if (properties != null) {
				for (Map.Entry<String, String> entry : properties.entrySet()) {
					if ("Content-Type".equalsIgnoreCase(entry.getKey())) {
						contentType = entry.getValue();
					}
				}
			}
			MessageDeSerializer delegate = isXmlContentType(contentType) ? new XMLMessageDeSerializer()
					: new BinaryMessageDeSerializer();
			return delegate.createMessageFromStream(in, properties, optimizeForMassData);
		}

		@Override
		public void resetState() throws EpiBaseException {
		}

		@Override
		public List<AdapterDetailInfo> getState() throws EpiBaseException {
			return null;
		}

		@Override
		public String inferEncoding(InputStream in) {
			return null;
		}
	}

	/**
	 * Standard serializer: structured messages are written as XML, others as their raw bytes (the
	 * rule of MessageStreamWriter). The content type follows the message.
	 */
	static final class StandardSerializer implements MessageSerializer {

		private final MessageStreamWriter writer = new MessageStreamWriter();

		@Override
		public void configure(String processScenarioId, MessageSerializationConfig config) {
		}

		@Override
		public void serializeMessage(Message msg, OutputStream out, Map<String, Object> requestProperties)
				throws EpiBaseException {
			serializeMessage(msg, out, requestProperties, null);
		}

		@Override
		public void serializeMessage(Message msg, OutputStream out, Map<String, Object> requestProperties,
				HeaderCallback callback) throws EpiBaseException {
			if (msg == null) {
				throw new TechnicalException("No message to serialize", false);
			}
			if (callback != null) {
				callback.setHeader("Content-Type", writer.getContentType(msg));
			}
			try {
				writer.writeObjectToStream(msg, out);
				out.flush();
			} catch (IOException e) {
				throw new TechnicalException(e, true);
			}
		}

		@Override
		public List<AdapterDetailInfo> getState() throws EpiBaseException {
			return null;
		}

		@Override
		public void resetState() throws EpiBaseException {
		}

		/**
		 * @return null: the content type depends on the message (MimeHelper.inferContentType)
		 */
		@Override
		public String getContentType() {
			return null;
		}

		/**
		 * @return UTF-8, the charset of the XML written for structured messages
		 */
		@Override
		public String getCharsetName() {
			return "UTF-8";
		}

		@Override
		public String getDefaultFileEnding() {
			return "dat";
		}

		@Override
		public boolean isBinary() {
			return false;
		}

		@Override
		public void setTargetIsCreatedNew(boolean createdNew) {
		}
	}
}
