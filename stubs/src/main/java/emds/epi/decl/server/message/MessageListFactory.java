/* Stand-in for the integration server's message API (host API, not part of the adapters): message list factory. */
package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * Creates anonymous message lists and creates or finds named ones.
 */
public interface MessageListFactory {

	/** A new volatile list without a name. */
	MessageList createAnonymousMessageList() throws EpiBaseException;

	MessageList createAnonymousMessageList(QualityOfService qos) throws EpiBaseException;

	/** The named list, or null if it does not exist. */
	MessageList getMessageList(boolean persistent, QName listId) throws EpiBaseException;

	/** Creates the named list (returns the existing one if there is one already). */
	MessageList createMessageList(boolean persistent, QName listId) throws EpiBaseException;
}
