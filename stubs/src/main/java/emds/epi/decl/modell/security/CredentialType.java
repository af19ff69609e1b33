/* Stand-in for the integration server's credential kinds (host API, not part of the adapters). */
package emds.epi.decl.modell.security;

/**
 * Kind of a credential.
 */
public enum CredentialType {
	/** login data of a technical user (e.g. user and password) */
	TECHNICAL_LOGIN,
	/** certificate of a trusted server or signer */
	TRUSTED_SERVER
}
