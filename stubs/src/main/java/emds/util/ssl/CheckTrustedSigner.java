/* Stand-in for the integration server's SSL library (host API, not part of the adapters): trusted signer check. */
package emds.util.ssl;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;

import java.security.cert.X509Certificate;

/**
 * The chain must contain the trusted signer's certificate or a certificate it signed. The
 * signer's certificate comes from the security service when the first check runs.
 */
public class CheckTrustedSigner implements CertificateCheck {

	private final NamedReference<Credential> trustedSigner;

	public CheckTrustedSigner(NamedReference<Credential> trustedSigner) {
		this.trustedSigner = trustedSigner;
	}

	@Override
	public void check(X509Certificate[] chain) throws CertificateCheckException {
		if (trustedSigner == null) {
			throw new CertificateCheckException("No trusted signer configured");
		}
		X509Certificate signer = SSLSupport.lookupCertificate(trustedSigner);
		if (signer == null) {
			throw new CertificateCheckException("No certificate for trusted signer " + SSLSupport.nameOf(trustedSigner));
		}
		for (X509Certificate cert : chain) {
			if (cert.equals(signer) || SSLSupport.isSignedBy(cert, signer)) {
				return;
			}
		}
		throw new CertificateCheckException("Server certificate is not signed by " + signer.getSubjectX500Principal().getName());
	}
}
