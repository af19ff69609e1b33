/* Stand-in for the integration server's SSL library (host API, not part of the adapters): issuer check against the JVM trust store. */
package emds.util.ssl;

import java.security.cert.X509Certificate;

/**
 * The chain must end in (or be issued by) a certificate of the JVM's default trust store.
 */
public class CheckIssuerByTrustStore implements CertificateCheck {

	public CheckIssuerByTrustStore() {
	}

	@Override
	public void check(X509Certificate[] chain) throws CertificateCheckException {
		if (chain == null || chain.length == 0) {
			throw new CertificateCheckException("Empty certificate chain");
		}
		X509Certificate[] anchors = SSLSupport.defaultTrustManager().getAcceptedIssuers();
		for (X509Certificate cert : chain) {
			for (X509Certificate anchor : anchors) {
				if (cert.equals(anchor) || SSLSupport.isSignedBy(cert, anchor)) {
					return;
				}
			}
		}
		throw new CertificateCheckException("Issuer not in trust store: "
				+ chain[chain.length - 1].getIssuerX500Principal().getName());
	}
}
