/* Stand-in for the integration server's message store (host API, not part of the adapters): message helpers. */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageListEntry;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Static helpers for messages held in process variables.
 */
public final class MessageUtils {

	private MessageUtils() {
	}

	/**
	 * Replaces, in place, every Message and MessageList value of vars by a persistent one. A
	 * message keeps its ID and content; a message found twice (also inside lists) is converted
	 * once. Values that are already persistent stay as they are.
	 */
	public static void makePersistentInline(Map<String, Object> vars) throws EpiBaseException {
		if (vars == null) {
			return;
		}
		Map<Message, Message> converted = new IdentityHashMap<>();
		for (Map.Entry<String, Object> entry : vars.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Message) {
				entry.setValue(persistent((Message) value, converted));
			} else if (value instanceof SimpleMessageList list && list.getQualityOfService() != QualityOfService.PERSISTENT) {
				SimpleMessageList copy = new SimpleMessageList(null, QualityOfService.PERSISTENT);
				for (MessageListEntry listEntry : list.searchAll(null)) {
					copy.add(persistent(listEntry.getMessage(), converted), listEntry.getProperties());
				}
				entry.setValue(copy);
			}
		}
	}

	private static Message persistent(Message message, Map<Message, Message> converted) {
		if (!(message instanceof SimpleMessage simple) || simple.getQualityOfService() == QualityOfService.PERSISTENT) {
			return message;
		}
		return converted.computeIfAbsent(message, m -> simple.withQualityOfService(QualityOfService.PERSISTENT));
	}
}
