/* Stand-in for the integration server's serializer header callback (host API, not part of the adapters). */
package emds.epi.decl.server.communicationengine;

/**
 * Receives the transport headers a serializer produces.
 */
public interface HeaderCallback {

	void setHeader(String key, String value);
}
