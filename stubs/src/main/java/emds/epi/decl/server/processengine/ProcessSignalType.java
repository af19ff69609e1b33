/* Stand-in for the integration server's process signal types (host API, not part of the adapters). */
package emds.epi.decl.server.processengine;

/**
 * Outcome of a process answering a synchronous event (SUCESS sic).
 */
public enum ProcessSignalType {
	SUCESS,
	ERROR,
	TIMEOUT
}
