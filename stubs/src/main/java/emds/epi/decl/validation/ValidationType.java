/* Stand-in for the integration server's validation severities (host API, not part of the adapters). */
package emds.epi.decl.validation;

/**
 * Severity of a validation entry.
 */
public enum ValidationType {
	ERROR
}
