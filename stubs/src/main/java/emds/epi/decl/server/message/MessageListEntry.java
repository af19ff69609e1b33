/* Stand-in for the integration server's message API (host API, not part of the adapters): message list entries. */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

/**
 * One entry of a {@link MessageList}: a message with its entry properties.
 */
public interface MessageListEntry {

	Message getMessage() throws EpiBaseException;

	Map<String, String> getProperties() throws EpiBaseException;

	/** Removes this entry from its list. */
	void delete() throws EpiBaseException;
}
