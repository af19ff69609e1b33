/* Stand-in for the integration server's message store (host API, not part of the adapters): the in-memory default message store (service "MessageStore"). */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

/**
 * In-memory message store: builders for structured, binary, remote and empty messages, and
 * named message lists kept for the life of the store.
 */
public class SimpleMessageStore implements MessageStore {

	private final Map<QName, SimpleMessageList> namedLists = new ConcurrentHashMap<>();

	private final MessageListFactory listFactory = new MessageListFactory() {

		@Override
		public MessageList createAnonymousMessageList() {
			return new SimpleMessageList(null, QualityOfService.VOLATILE);
		}

		@Override
		public MessageList createAnonymousMessageList(QualityOfService qos) {
			return new SimpleMessageList(null, qos);
		}

		@Override
		public MessageList getMessageList(boolean persistent, QName listId) {
			return listId == null ? null : namedLists.get(listId);
		}

		@Override
		public MessageList createMessageList(boolean persistent, QName listId) throws EpiBaseException {
			if (listId == null) {
				throw new TechnicalException("a message list needs an ID", false);
			}
			return namedLists.computeIfAbsent(listId, id -> new SimpleMessageList(id, QualityOfService.PERSISTENT));
		}
	};

	public SimpleMessageStore() {
	}

	@Override
	public <T> T getMessageBuilder(QName messageType, Map<String, String> props, Class<T> builderType, boolean optimizeForMassData)
			throws EpiBaseException {
		return getMessageBuilder(messageType, props, builderType, QualityOfService.VOLATILE, optimizeForMassData);
	}

	@Override
	public <T> T getMessageBuilder(QName messageType, Map<String, String> props, Class<T> builderType, QualityOfService qos,
			boolean optimizeForMassData) throws EpiBaseException {
		if (builderType == null || !builderType.isAssignableFrom(SimpleMessageBuilder.class)) {
			throw new TechnicalException("unknown message builder type " + builderType, false);
		}
		SimpleMessageBuilder builder = new SimpleMessageBuilder(messageType, props, builderType,
				qos != null ? qos : QualityOfService.VOLATILE, optimizeForMassData);
		return builderType.cast(builder);
	}

	@Override
	public MessageListFactory getMessageListFactory() {
		return listFactory;
	}
}
