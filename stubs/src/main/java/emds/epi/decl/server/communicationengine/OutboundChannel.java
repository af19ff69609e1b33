/* Stand-in for the integration server's outbound channel contract (host API, not part of the adapters). */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

/**
 * A channel the process engine calls.
 */
public interface OutboundChannel extends AdapterInstance {

	/**
	 * @param callProperties call input (e.g. "MSG")
	 * @return the call result (e.g. "MSG", "HTTP_STATUS")
	 */
	Map<String, Object> serveMethod(Map<String, Object> callProperties, boolean optimizeForMassData) throws EpiBaseException;

	boolean supportsGlobalTransaction();
}
