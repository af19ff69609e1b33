/* Stand-in for the integration server's SSL library (host API, not part of the adapters): shared helpers. */
package emds.util.ssl;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Certificate helpers and the look-up of key material. A credential's certificate data is what the
 * security service answers for it under an authentication type other than PASSWORD (an
 * X509Certificate, a certificate chain, a KeyStore.PrivateKeyEntry or a KeyStore); failing that,
 * the entry named like the credential in the JVM key store or trust store files
 * (javax.net.ssl.keyStore / javax.net.ssl.trustStore with their ...Password and ...Type settings).
 */
final class SSLSupport {

	private SSLSupport() {
	}

	static String nameOf(NamedReference<Credential> ref) {
		return ref == null ? "null" : String.valueOf(ref.getName());
	}

	static boolean isSignedBy(X509Certificate cert, X509Certificate issuer) {
		if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
			return false;
		}
		try {
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The JVM's default trust manager (cacerts or javax.net.ssl.trustStore). */
	static X509TrustManager defaultTrustManager() throws CertificateCheckException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (Exception e) {
			throw new CertificateCheckException("Trust store not available", e);
		}
		throw new CertificateCheckException("Trust store not available");
	}

	/** The certificate data of a credential, or null. */
	static Object lookupData(NamedReference<Credential> ref) {
		if (ref == null) {
			return null;
		}
		Object data = lookupInSecurityService(ref);
		if (data == null) {
			data = lookupInStore("javax.net.ssl.keyStore", ref.getName(), true);
		}
		if (data == null) {
			data = lookupInStore("javax.net.ssl.trustStore", ref.getName(), false);
		}
		return data;
	}

	private static Object lookupInSecurityService(NamedReference<Credential> ref) {
		try {
			SecurityService security = ServiceRegistry.getServiceInstance("SecurityService",
					SecurityService.class);
			Credential credential = security.lookupCredential(ref);
			NamedReference<Credential> self = credential != null && credential.getNamedReference() != null
					? credential.getNamedReference() : ref;
			for (AuthenticationType type : AuthenticationType.values()) {
				if (type == AuthenticationType.PASSWORD) {
					continue;
				}
				Object data = security.getAuthenticationData(type, self);
				if (data instanceof Certificate || data instanceof Certificate[] || data instanceof KeyStore.PrivateKeyEntry
						|| data instanceof KeyStore) {
					return data;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/** The entry with this alias in the key store file named by the system property prefix, or null. */
	private static Object lookupInStore(String property, String alias, boolean withKey) {
		String file = System.getProperty(property);
		if (file == null || file.length() == 0 || alias == null) {
			return null;
		}
		String pw = System.getProperty(property + "Password");
		char[] password = pw != null ? pw.toCharArray() : new char[0];
		try (InputStream in = new FileInputStream(file)) {
			KeyStore store = KeyStore.getInstance(System.getProperty(property + "Type", KeyStore.getDefaultType()));
			store.load(in, password);
			if (withKey && store.isKeyEntry(alias)) {
				return store.getEntry(alias, new KeyStore.PasswordProtection(password));
			}
			return store.getCertificate(alias);
		} catch (Exception e) {
			return null;
		}
	}

	/** The (first) certificate of a credential, or null. */
	static X509Certificate lookupCertificate(NamedReference<Credential> ref) {
		Object data = lookupData(ref);
		if (data instanceof X509Certificate) {
			return (X509Certificate) data;
		}
		if (data instanceof Certificate[] && ((Certificate[]) data).length > 0 && ((Certificate[]) data)[0] instanceof X509Certificate) {
			return (X509Certificate) ((Certificate[]) data)[0];
		}
		if (data instanceof KeyStore.PrivateKeyEntry) {
			Certificate c = ((KeyStore.PrivateKeyEntry) data).getCertificate();
			return c instanceof X509Certificate ? (X509Certificate) c : null;
		}
		if (data instanceof KeyStore) {
			try {
				KeyStore ks = (KeyStore) data;
				for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
					Certificate c = ks.getCertificate(e.nextElement());
					if (c instanceof X509Certificate) {
						return (X509Certificate) c;
					}
				}
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}
