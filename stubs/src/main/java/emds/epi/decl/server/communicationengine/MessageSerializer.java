/* Stand-in for the integration server's serializer contract (host API, not part of the adapters). */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Writes a message to a stream.
 */
public interface MessageSerializer {

	void configure(String processScenarioId, MessageSerializationConfig config);

	/** Same as the 4-argument form with no callback. */
	void serializeMessage(Message msg, OutputStream out, Map<String, Object> requestProperties) throws EpiBaseException;

	void serializeMessage(Message msg, OutputStream out, Map<String, Object> requestProperties, HeaderCallback callback)
			throws EpiBaseException;

	List<AdapterDetailInfo> getState() throws EpiBaseException;

	void resetState() throws EpiBaseException;

	String getContentType();

	String getCharsetName();

	String getDefaultFileEnding();

	boolean isBinary();

	void setTargetIsCreatedNew(boolean createdNew);
}
