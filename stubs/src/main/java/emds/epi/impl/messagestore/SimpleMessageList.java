/* Stand-in for the integration server's message store (host API, not part of the adapters): an in-memory message list. */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.SearchPredicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * An ordered, thread-safe list of entries (message plus entry properties). Anonymous lists have
 * no ID.
 */
final class SimpleMessageList implements MessageList {

	private final QName listID;
	private final QualityOfService qos;
	private final List<Entry> entries = new ArrayList<>();

	SimpleMessageList(QName listID, QualityOfService qos) {
		this.listID = listID;
		this.qos = qos;
	}

	QualityOfService getQualityOfService() {
		return qos;
	}

	@Override
	public synchronized int size() {
		return entries.size();
	}

	@Override
	public synchronized Message get(int index) {
		return entries.get(index).message;
	}

	@Override
	public void add(Message message) {
		add(message, null);
	}

	@Override
	public synchronized void add(Message message, Map<String, String> entryProperties) {
		if (message == null) {
			throw new IllegalArgumentException("message must not be null");
		}
		entries.add(new Entry(message, entryProperties));
	}

	@Override
	public synchronized List<MessageListEntry> searchAll(SearchPredicate predicate) {
		List<MessageListEntry> result = new ArrayList<>();
		for (Entry entry : entries) {
			if (predicate == null || predicate.matches(entry.properties)) {
				result.add(entry);
			}
		}
		return result;
	}

	private synchronized void remove(Entry entry) {
		// By identity: the same message may sit in the list more than once.
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i) == entry) {
				entries.remove(i);
				return;
			}
		}
	}

	@Override
	public String toString() {
		return "MessageList[" + (listID != null ? listID : "anonymous") + ", " + size() + " entries]";
	}

	private final class Entry implements MessageListEntry {
		private final Message message;
		private final Map<String, String> properties;

		Entry(Message message, Map<String, String> props) {
			this.message = message;
			this.properties = Collections.unmodifiableMap(props == null ? new LinkedHashMap<>() : new LinkedHashMap<>(props));
		}

		@Override
		public Message getMessage() {
			return message;
		}

		@Override
		public Map<String, String> getProperties() {
			return new LinkedHashMap<>(properties);
		}

		@Override
		public void delete() {
			remove(this);
		}
	}
}
