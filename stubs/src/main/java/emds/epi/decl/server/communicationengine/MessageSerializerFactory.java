/* Stand-in for the integration server's serializer factory contract (host API, not part of the adapters). */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * Creates the serializer / de-serializer for a serializer configuration.
 */
public interface MessageSerializerFactory {

	MessageSerializer createMessageSerializer(String processScenarioId, MessageSerializationConfig config) throws EpiBaseException;

	MessageDeSerializer createMessageDeSerializer(String processScenarioId, MessageSerializationConfig config) throws EpiBaseException;
}
