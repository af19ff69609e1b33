/* Stand-in for the integration server's message API (host API, not part of the adapters): message lists. */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;
import java.util.Map;

/**
 * An ordered list of messages; each entry may carry its own properties, which searches match.
 */
public interface MessageList {

	int size() throws EpiBaseException;

	/** The message at index (0-based). */
	Message get(int index) throws EpiBaseException;

	void add(Message message) throws EpiBaseException;

	/** Adds the message with entry properties. */
	void add(Message message, Map<String, String> entryProperties) throws EpiBaseException;

	/** The entries matching the predicate, in list order; never null. */
	List<MessageListEntry> searchAll(SearchPredicate predicate) throws EpiBaseException;
}
