/* Stand-in for the integration server's message API (host API, not part of the adapters): message content as a DOM. */
package emds.epi.decl.server.message;

import org.w3c.dom.Document;

/**
 * The content as an XML document.
 */
public interface DOMRepresentation extends ContentRepresentation {

	Document getDocument();
}
