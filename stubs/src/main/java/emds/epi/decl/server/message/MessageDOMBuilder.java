/* Stand-in for the integration server's message API (host API, not part of the adapters): message builder. */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import org.w3c.dom.Document;

/**
 * Builds a structured message from a DOM document. Obtained from {@link MessageStore#getMessageBuilder}.
 */
public interface MessageDOMBuilder {

	/** Takes the document as the content (the builder keeps it). */
	void buildMessageContentFromDOMSource(Document document) throws EpiBaseException;

	Message getMessage() throws EpiBaseException;

	void close() throws EpiBaseException;
}
