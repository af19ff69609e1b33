/* Stand-in for the integration server's business transaction state (host API, not part of the adapters). */
package emds.epi.decl.server.business;

/**
 * State of a business transaction id.
 */
public enum TransactionState {
	/** not seen before: it is now registered and may be executed */
	NEW,
	/** already executed (a resend) */
	AVAILABLE
}
