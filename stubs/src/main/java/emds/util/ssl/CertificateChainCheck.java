/* Stand-in for the integration server's SSL library (host API, not part of the adapters): chain signature check. */
package emds.util.ssl;

import java.security.cert.X509Certificate;

/**
 * Checks that each certificate of the chain is issued and signed by the next one, and that a
 * self-signed last certificate carries a valid signature.
 */
public class CertificateChainCheck implements CertificateCheck {

	public CertificateChainCheck() {
	}

	@Override
	public void check(X509Certificate[] chain) throws CertificateCheckException {
		if (chain == null || chain.length == 0) {
			throw new CertificateCheckException("Empty certificate chain");
		}
		for (int i = 0; i < chain.length; i++) {
			X509Certificate cert = chain[i];
			X509Certificate issuer = i + 1 < chain.length ? chain[i + 1] : null;
			if (issuer == null) {
				if (!cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
					// chain ends below its root; nothing to verify against
					return;
				}
				issuer = cert;
			}
			if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
				throw new CertificateCheckException("Certificate chain broken at " + cert.getSubjectX500Principal().getName());
			}
			if (!SSLSupport.isSignedBy(cert, issuer)) {
				throw new CertificateCheckException("Invalid signature on " + cert.getSubjectX500Principal().getName());
			}
		}
	}
}
