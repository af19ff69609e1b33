/* Stand-in for the integration server's quality-of-service levels (host API, not part of the adapters).
 * The constant order is written to the inter-link wire format (ordinal). */
package emds.epi.decl.common;

/**
 * How durable a message or an event is.
 */
public enum QualityOfService {
	/** kept in memory only */
	VOLATILE,
	/** persisted before it is acknowledged */
	PERSISTENT
}
