/* Stand-in for the integration server's message exchange patterns (host API, not part of the adapters). */
package emds.epi.decl.modell;

/**
 * Exchange pattern of a service interface.
 */
public enum ServiceExchangePattern {
	/** one-way: a request, no response */
	REQUEST,
	/** a request answered by a response */
	REQUEST_RESPONSE
}
