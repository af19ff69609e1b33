/* Stand-in for the integration server's servlet engine service (host API, not part of the adapters). */
package emds.epi.decl.http;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Set;

/**
 * The host's HTTP server ("ServletEngine" in the ServiceRegistry). It dispatches requests to the
 * registered {@link HttpInboundProcessor}s by path and {@link HTTP_OPERATION}.
 */
public interface ServletEngine {

	/**
	 * Registers a processor for the given operations and calls its onRegister.
	 */
	void registerProcessor(HttpInboundProcessor processor, Set<HTTP_OPERATION> operations) throws EpiBaseException;

	/**
	 * Registers a processor for the given operations and calls its onRegister.
	 */
	void registerProcessor(HttpInboundProcessor processor, HTTP_OPERATION[] operations) throws EpiBaseException;

	/**
	 * Removes a processor; no new request reaches it afterwards.
	 */
	void unRegisterProcessor(HttpInboundProcessor processor) throws EpiBaseException;

	/**
	 * Request-URI prefix the processor is (or will be) mounted at, as getRequestURI() shows it,
	 * without a trailing "/" ("" for the root). Works before registration.
	 */
	String getPath(HttpInboundProcessor processor);

	/**
	 * Full URLs the processor is reachable at. Never null.
	 */
	String[] getContextPath(HttpInboundProcessor processor);

	/**
	 * Global processor registered under the name, if it has the given type; else null.
	 */
	HttpInboundProcessor lookupGlobalProcessor(Class<?> type, String name);
}
