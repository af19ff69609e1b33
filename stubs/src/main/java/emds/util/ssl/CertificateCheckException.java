/* Stand-in for the integration server's SSL library (host API, not part of the adapters): a failed server certificate check. */
package emds.util.ssl;

import java.security.cert.CertificateException;

/**
 * A server certificate failed one of the configured {@link CertificateCheck}s. It is a
 * CertificateException so a trust manager can throw it during the TLS handshake.
 */
public class CertificateCheckException extends CertificateException {

	private static final long serialVersionUID = 1L;

	public CertificateCheckException(String message) {
		super(message);
	}

	public CertificateCheckException(String message, Throwable cause) {
		super(message, cause);
	}
}
