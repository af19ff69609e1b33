/* Stand-in for the integration server's SSL library (host API, not part of the adapters): the socket factory of outbound HTTPS calls. */
package emds.util.ssl;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An SSLSocketFactory over a JDK SSLContext for one outbound channel:
 * <ul>
 * <li>client key: the private key and certificate of the clientKey credential (null: none);</li>
 * <li>trust: the trustedServer credential's certificate (the chain must contain it or a certificate
 * it signed), plus the JVM trust store when useTrustStore is set or no trusted server is given;</li>
 * <li>every {@link CertificateCheck} runs on the server chain; a failure fails the handshake;</li>
 * <li>ciphers: regular expressions of the allowed suites (null: the JDK defaults).</li>
 * </ul>
 */
public class OrchestraSSLSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory delegate;
	private final String[] enabledSuites;

	public OrchestraSSLSocketFactory(NamedReference<Credential> clientKey, NamedReference<Credential> trustedServer,
			List<CertificateCheck> checks, String[] ciphers, boolean useTrustStore) throws Exception {
		KeyManager[] keyManagers = null;
		if (clientKey != null) {
			keyManagers = createKeyManagers(clientKey);
		}
		X509Certificate trusted = null;
		if (trustedServer != null) {
			trusted = SSLSupport.lookupCertificate(trustedServer);
			if (trusted == null) {
				throw new CertificateCheckException("No certificate for trusted server " + SSLSupport.nameOf(trustedServer));
			}
		}
		X509TrustManager jvm = (useTrustStore || trusted == null) ? SSLSupport.defaultTrustManager() : null;
		List<CertificateCheck> checkList = checks != null ? new ArrayList<CertificateCheck>(checks)
				: new ArrayList<CertificateCheck>();

		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, new TrustManager[] { new CheckingTrustManager(trusted, jvm, checkList) }, null);
		delegate = context.getSocketFactory();

		if (ciphers != null) {
			List<String> suites = new ArrayList<String>();
			for (String suite : delegate.getSupportedCipherSuites()) {
				for (String pattern : ciphers) {
					if (suite.equals(pattern) || matches(pattern, suite)) {
						suites.add(suite);
						break;
					}
				}
			}
			if (suites.isEmpty()) {
				throw new SSLException("No supported cipher suite matches " + Arrays.toString(ciphers));
			}
			enabledSuites = suites.toArray(new String[0]);
		} else {
			enabledSuites = null;
		}
	}

	private static boolean matches(String pattern, String suite) {
		try {
			return Pattern.matches(pattern, suite);
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static KeyManager[] createKeyManagers(NamedReference<Credential> clientKey) throws Exception {
		Object data = SSLSupport.lookupData(clientKey);
		char[] password = new char[0];
		KeyStore store;
		if (data instanceof KeyStore.PrivateKeyEntry) {
			store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setEntry("client", (KeyStore.PrivateKeyEntry) data, new KeyStore.PasswordProtection(password));
		} else if (data instanceof KeyStore) {
			store = (KeyStore) data;
		} else {
			throw new CertificateCheckException("No client key for credential " + SSLSupport.nameOf(clientKey));
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password);
		return kmf.getKeyManagers();
	}

	private Socket configure(Socket socket) {
		if (enabledSuites != null && socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledCipherSuites(enabledSuites);
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return enabledSuites != null ? enabledSuites.clone() : delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return enabledSuites != null ? enabledSuites.clone() : delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return configure(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return configure(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return configure(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return configure(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return configure(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return configure(delegate.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Trusts the configured server certificate (or the JVM trust store) and then runs the checks.
	 * A plain X509TrustManager: the JDK wraps it and checks the host name when the connection asks
	 * for it (the default HostnameVerifier); another HostnameVerifier is asked by the connection.
	 */
	private static class CheckingTrustManager implements X509TrustManager {

		private final X509Certificate trusted;
		private final X509TrustManager jvm;
		private final List<CertificateCheck> checks;

		CheckingTrustManager(X509Certificate trusted, X509TrustManager jvm, List<CertificateCheck> checks) {
			this.trusted = trusted;
			this.jvm = jvm;
			this.checks = checks;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (chain == null || chain.length == 0) {
				throw new CertificateCheckException("Server sent no certificate");
			}
			boolean ok = false;
			if (trusted != null) {
				for (X509Certificate cert : chain) {
					if (cert.equals(trusted) || SSLSupport.isSignedBy(cert, trusted)) {
						ok = true;
						break;
					}
				}
			}
			if (!ok) {
				if (jvm == null) {
					throw new CertificateCheckException("Server certificate is not trusted: "
							+ chain[0].getSubjectX500Principal().getName());
				}
				jvm.checkServerTrusted(chain, authType);
			}
			for (CertificateCheck check : checks) {
				check.check(chain);
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("Client certificates are not accepted here");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			List<X509Certificate> list = new ArrayList<X509Certificate>();
			if (trusted != null) {
				list.add(trusted);
			}
			if (jvm != null) {
				list.addAll(Arrays.asList(jvm.getAcceptedIssuers()));
			}
			return list.toArray(new X509Certificate[0]);
		}
	}
}
