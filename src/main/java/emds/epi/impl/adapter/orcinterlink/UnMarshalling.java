/*
 * Rebuilds messages and named values from a binary stream whose fields must arrive in a fixed
 * order. unMarshall reads a presence flag and then a counted block of messages. Each message has
 * an ID, a type name, a quality-of-service ordinal, three flags, string properties and a gzip
 * body. It then reads a counted block of key/value pairs into the caller's map. decodeObject
 * resolves values that name messages through the IDs collected in the first block, so messages
 * must precede values. createMessageSet walks the other way, gathering the messages held in a
 * variable container.
 */
package emds.epi.impl.adapter.orcinterlink;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.RemoteMessageBuilder;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.Enums;
import emds.util.LogHelper;
import emds.util.PagedInputStream;
import emds.util.StreamHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.xml.namespace.QName;

public class UnMarshalling {

	/**
	 * The classes a serialized value may hold: those of the variable types (strings need no
	 * entry), including the numbers inside the JDK's date and duration values.
	 */
	private static final ObjectInputFilter VALUE_FILTER = ObjectInputFilter.Config.createFilter(
			"java.lang.Boolean;java.lang.Number;java.lang.Integer;java.lang.Long;java.lang.Float;java.lang.Double;"
					+ "java.math.BigInteger;java.math.BigDecimal;com.sun.org.apache.xerces.internal.jaxp.datatype.*;!*");

	/**
	 * Any exception, including an IOException, is logged and rethrown as a new IOException
	 * carrying only the original message text.
	 */
	public static void unMarshall(InputStream source, Map<String, Object> resultProperties)
			throws IOException {
		DataInputStream in = new DataInputStream(source);
		try {
			boolean hasData = in.readBoolean();
			// A leading false ends the stream here and leaves resultProperties untouched.
			if (!hasData) {
				return;
			}

			// Maps each message ID from the first block to its built message; decodeObject looks
			// values up here in the second block.
			Map<String, Message> messageRef = new HashMap<String, Message>();
			String messageID = null;
			int qos = -1;
			QName messageType = null;
			Map<String, String> props = null;
			Message message = null;
			MessageStore messageStore = ServiceRegistry.getServiceInstance(
					"MessageStore", MessageStore.class);
			RemoteMessageBuilder messageBuilder = null;
			boolean isMassData = false;
			boolean isStructured = false;
			boolean isBinary = false;

			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				try {
					messageID = in.readUTF();
					messageType = QName.valueOf(in.readUTF());
					qos = in.readInt();
					isMassData = in.readBoolean();
					isStructured = in.readBoolean();
					isBinary = in.readBoolean();
					// importProperties returns a fresh HashMap, so the structured and binary flags
					// can be added to it as string entries.
					props = importProperties(in);
					if (isStructured) {
						props.put("isStructured", "true");
					}
					if (isBinary) {
						props.put("isBinary", "true");
					}
					// The int read as qos is an ordinal, turned into a QualityOfService constant
					// before the builder is requested.
					messageBuilder = messageStore.getMessageBuilder(messageType,
							props, RemoteMessageBuilder.class, Enums
									.fromOrdinal(qos, QualityOfService.class),
							isMassData);

					InputStream pIn = new GZIPInputStream(new PagedInputStream(in));
					try {
						messageBuilder.importFrom(pIn);
					} finally {
						pIn.close();
					}
					// The message is taken before the finally block closes the builder.
					message = messageBuilder.getMessage();
					messageRef.put(messageID, message);
				} finally {
					// Resetting to null stops a later failing iteration from closing the previous
					// builder a second time.
					if (messageBuilder != null) {
						messageBuilder.close();
						messageBuilder = null;
					}
				}
			}

			// The count variable is reused for the value block; zero adds nothing to
			// resultProperties.
			size = in.readInt();
			for (int i = 0; i < size; i++) {
				String key = in.readUTF();
				Object value = decodeObject(in, messageRef);
				resultProperties.put(key, value);
			}
		} catch (Exception e) {
			LogHelper.logError("Failure in cell unmarshalling", e); 
			throw new IOException(e.getMessage()); 
		}
	}

	/**
	 * Reads a UTF type tag first. A Message tag is followed by one ID, a MessageList tag by a
	 * count and IDs, and "NULL" by nothing. Any other tag is followed by a serialized object, and
	 * the tag text is ignored.
	 */
	public static Object decodeObject(DataInputStream in,
			Map<String, Message> messageRef) throws IOException,
			EpiBaseException, RuntimeException, ClassNotFoundException {
		String type = in.readUTF();
		if (type.equals(Message.class.getName())) {
			// An ID absent from messageRef yields null rather than an error.
			return messageRef.get(in.readUTF());
		} else if (type.equals(MessageList.class.getName())) {
			MessageStore messageStore = ServiceRegistry.getServiceInstance(
					"MessageStore", MessageStore.class);
			MessageListFactory factory = messageStore.getMessageListFactory();
			MessageList messageList = factory
					.createAnonymousMessageList(QualityOfService.VOLATILE);
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				// Unknown IDs add null entries to the list.
				messageList.add(messageRef.get(in.readUTF()));
			}
			return messageList;
		} else if (type.equals("NULL")) {
			return null;
		} else {
			// The filter admits only the listed boolean, number and XML datatype classes and
			// rejects every other class.
			return StreamHelper.readObject(in, VALUE_FILTER);
		}
	}

	/**
	 * Reads a count followed by that many UTF key/value pairs; a repeated key keeps its last
	 * value.
	 */
	public static Map<String, String> importProperties(DataInputStream in)
			throws IOException {
		Map<String, String> props = new HashMap<String, String>();
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			String key = in.readUTF();
			String value = in.readUTF();
			props.put(key, value);
		}
		return props;
	}

	/**
	 * Collects all messages held in the variables, including those in message
	 * lists.
	 * 
	 * @param vars The variable container
	 * @return The set of messages contained in the variables.
	 */

	public static Set<Message> createMessageSet(VariableContainer vars) throws EpiBaseException {
		// The set drops a message that appears in several variables, and values that are neither
		// messages nor message lists are skipped.
		Set<Message> result = new HashSet<Message>();
		Map<String, Object> props = vars.getProperties();
		for (Map.Entry<String, Object> entry : props.entrySet()) {
			if (entry.getValue() instanceof Message) {
				result.add((Message) entry.getValue());
			}
			if (entry.getValue() instanceof MessageList) {
				MessageList messageList = (MessageList) entry.getValue();
				for (int i = 0; i < messageList.size(); i++) {
					result.add(messageList.get(i));
				}
			}
		}
		return result;
	}
}
