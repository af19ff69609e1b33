/* Stand-in for the integration server's SSL library (host API, not part of the adapters): validity period check. */
package emds.util.ssl;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * Rejects a chain with an expired or not yet valid certificate.
 */
public class CertificateExpirationCheck implements CertificateCheck {

	public CertificateExpirationCheck() {
	}

	@Override
	public void check(X509Certificate[] chain) throws CertificateCheckException {
		for (X509Certificate cert : chain) {
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				throw new CertificateCheckException("Certificate expired: " + cert.getSubjectX500Principal().getName(), e);
			} catch (CertificateNotYetValidException e) {
				throw new CertificateCheckException("Certificate not yet valid: " + cert.getSubjectX500Principal().getName(), e);
			}
		}
	}
}
