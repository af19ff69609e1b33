/* Stand-in for the integration server's message API (host API, not part of the adapters): in-memory messages. */
package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * A message of the host: an ID, a type, properties and structured (XML) or binary content.
 */
public interface Message {

	/**
	 * Returns the content in the asked representation ({@link DOMRepresentation},
	 * {@link StreamRepresentation} or {@link RemoteContent}), or null when the message has none.
	 * The caller closes it.
	 */
	ContentRepresentation getContent(Class<?> kind) throws EpiBaseException;

	/** Unique ID of the message. */
	String getMessageID();

	/** Type of the message. */
	QName getMessageType();

	QualityOfService getQualityOfService();

	boolean isMassData();

	/** True for XML (DOM) content. */
	boolean isStructured();

	/** True for binary content. */
	boolean isBinary();

	MessageProperties getProperties() throws EpiBaseException;
}
