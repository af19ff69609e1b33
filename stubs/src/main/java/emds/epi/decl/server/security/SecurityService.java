/* Stand-in for the integration server's security service (host API, not part of the adapters). */
package emds.epi.decl.server.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;

/**
 * Access to the stored credentials (service "SecurityService").
 */
public interface SecurityService {

	/**
	 * @return the credential, null when there is none
	 */
	Credential lookupCredential(NamedReference<Credential> ref) throws EpiBaseException;

	/**
	 * @return the credential's data of that type (a PasswordAuthentication for PASSWORD), null when not set
	 */
	Object getAuthenticationData(AuthenticationType type, NamedReference<Credential> ref) throws EpiBaseException;
}
