/* Stand-in for the integration server's SSL library (host API, not part of the adapters): one check of a server certificate chain. */
package emds.util.ssl;

import java.security.cert.X509Certificate;

/**
 * A check run on the server's certificate chain (server certificate first) during the TLS
 * handshake of an outbound call; a failure stops the handshake.
 */
public interface CertificateCheck {

	void check(X509Certificate[] chain) throws CertificateCheckException;
}
