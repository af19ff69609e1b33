/* Stand-in for the integration server's identity service (host API, not part of the adapters). */
package emds.epi.decl.server.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Identifier strategies by name, e.g. "HILO" (service "IdentityService").
 */
public interface IdentityService {

	IdentifierStrategy getStrategy(String name) throws EpiBaseException;
}
