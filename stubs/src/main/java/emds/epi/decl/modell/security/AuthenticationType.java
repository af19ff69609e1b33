/* Stand-in for the integration server's authentication data kinds (host API, not part of the adapters). */
package emds.epi.decl.modell.security;

/**
 * Kind of authentication data a credential provides.
 */
public enum AuthenticationType {
	/** user name and password ({@link PasswordAuthentication}) */
	PASSWORD,
	/** key material: a KeyStore.PrivateKeyEntry (own key and certificate) or a trusted X509Certificate */
	CERTIFICATE
}
