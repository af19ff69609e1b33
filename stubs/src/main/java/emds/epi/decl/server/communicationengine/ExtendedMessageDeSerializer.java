/* Stand-in for the integration server's multi-message de-serializer contract (host API, not part of the adapters). */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A de-serializer that reads a main message plus attachments.
 */
public interface ExtendedMessageDeSerializer extends MessageDeSerializer {

	/**
	 * @return the main message first, then the attachments
	 */
	List<Message> readMessagesFromStream(InputStream in, List<InboundStreamStep> filterSteps, Map<String, String> properties,
			boolean optimizeForMassData) throws EpiBaseException;
}
