/* Stand-in for the integration server's de-serializer contract (host API, not part of the adapters). */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Turns a stream into a message.
 */
public interface MessageDeSerializer {

	void configure(String processScenarioId, MessageSerializationConfig config);

	/**
	 * @param properties become the message properties
	 */
	Message createMessageFromStream(InputStream in, Map<String, String> properties, boolean optimizeForMassData) throws EpiBaseException;

	void resetState() throws EpiBaseException;

	List<AdapterDetailInfo> getState() throws EpiBaseException;

	/**
	 * @return the encoding of the stream, null if unknown
	 */
	String inferEncoding(InputStream in) throws IOException;
}
