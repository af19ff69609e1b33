/* Stand-in for the integration server's serializer direction (host API, not part of the adapters). */
package emds.epi.decl.server.communicationengine;

/**
 * Direction: INGOING uses de-serializers, OUTGOING serializers.
 */
public enum SerializerMode {
	INGOING,
	OUTGOING
}
