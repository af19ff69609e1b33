/* Stand-in for the integration server's identifier strategy (host API, not part of the adapters). */
package emds.epi.decl.server.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Produces unique identifiers.
 */
public interface IdentifierStrategy {

	/**
	 * @param context the id context (e.g. "OrcInterLink")
	 * @param prefix put before the id, may be null
	 * @return a new unique identifier
	 */
	String getStringIdentifier(String context, String prefix) throws EpiBaseException;
}
