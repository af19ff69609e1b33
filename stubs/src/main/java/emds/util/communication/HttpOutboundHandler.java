/* Stand-in for the integration server's HTTP client library (host API, not part of the adapters): sends one HTTP call per operation. */
package emds.util.communication;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.ProxyData;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.decl.server.security.SecurityService;
import emds.util.LocalizedStringRepository;
import emds.util.ssl.CertificateChainCheck;
import emds.util.ssl.CertificateCheck;
import emds.util.ssl.CertificateCipherCheck;
import emds.util.ssl.CertificateExpirationCheck;
import emds.util.ssl.CheckIssuerByTrustStore;
import emds.util.ssl.CheckTrustedSigner;
import emds.util.ssl.OrchestraSSLSocketFactory;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends HTTP requests for an outbound channel. The channel configures the handler once
 * ({@link #initialize}, endpoint, method) and then calls {@link #executeOperation} per call; the
 * request and response bodies are handled by the channel's {@link HttpOutboundCallback}.
 */
public class HttpOutboundHandler {

	private HttpConfig config = new HttpConfig();
	private Reference<URLData> endpoint;
	private String requestMethod = "POST";
	private boolean needResponse;
	/** set per call by the calling thread (dynamic endpoints, query strings) */
	private final ThreadLocal<URL> dynamicURL = new ThreadLocal<URL>();
	private List<CertificateCheck> certChecks = new ArrayList<CertificateCheck>();
	private CertificateCipherCheck cipherCheck;

	public HttpOutboundHandler() {
	}

	/** Takes the HTTP settings; the certificate checks are built from its flags. */
	public void initialize(HttpConfig cfg) throws EpiBaseException {
		config = cfg != null ? cfg : new HttpConfig();
		List<CertificateCheck> checks = new ArrayList<CertificateCheck>();
		cipherCheck = null;
		if (config.getAuthMode() == HttpAuthMode.AUTH_CERTIFICATE) {
			if (config.isCheckValidity()) {
				checks.add(new CertificateExpirationCheck());
			}
			if (config.isCheckCertChain()) {
				checks.add(new CertificateChainCheck());
			}
			if (config.isCheckCiphers()) {
				cipherCheck = new CertificateCipherCheck(config.getCiphers());
			}
			if (config.isCheckTrustedSigner()) {
				checks.add(new CheckTrustedSigner(config.getTrustedSigner()));
			}
			if (config.isCheckSignersAgainstTrustStore()) {
				checks.add(new CheckIssuerByTrustStore());
			}
		}
		certChecks = checks;
	}

	/** The landscape entry of the endpoint; null when the endpoint is only dynamic. */
	public void setEndpointURL(Reference<URLData> ref) throws EpiBaseException {
		endpoint = ref;
	}

	/** The HTTP method; one HttpURLConnection does not know is sent as POST with X-HTTP-Method-Override. */
	public void setRequestMethod(String method) {
		requestMethod = (method == null || method.trim().length() == 0) ? "POST" : method.trim().toUpperCase();
	}

	/** Whether a 200 answer is read ({@code handleResponse}) or ignored ({@code handleEmptyResponse}). */
	public void setNeedResponse(boolean needResponse) {
		this.needResponse = needResponse;
	}

	/** The URL for the next call of this thread; it wins over the landscape entry. */
	public void setDynamicURL(URL url) throws EpiBaseException {
		if (url == null) {
			dynamicURL.remove();
		} else {
			dynamicURL.set(url);
		}
	}

	/**
	 * Sends one request and returns the result map the callback filled. Status 200 goes to
	 * handleResponse (or handleEmptyResponse when no response is wanted), every other status to
	 * handleServerError. Failures other than EpiBaseException come back as TechnicalException.
	 */
	public Map<String, Object> executeOperation(HttpOutboundCallback callback, Map<String, Object> callProperties,
			boolean optimizeForMassData, NamedReference<Credential> dynamicCredential) throws EpiBaseException {
		HttpURLConnection conn = null;
		URL url = dynamicURL.get();
		dynamicURL.remove();
		try {
			URLData urlData = null;
			if (endpoint != null) {
				LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory",
						LandscapeDirectory.class);
				ConnectionFactory factory = landscape.getConnectionFactory(endpoint, ConnectionFactory.class);
				urlData = (URLData) factory.getEntry();
			}
			if (url == null) {
				if (urlData == null || urlData.getUrl() == null) {
					throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_dynamic_endpoint."), false);
				}
				url = urlData.getUrl();
			}

			URLConnection connection;
			if (urlData != null && urlData.getProxy() != null) {
				connection = HttpUtil.prepareProxyConnection(url, urlData.getProxy(), config.isUsePreemptiveAuthorization());
			} else {
				connection = url.openConnection();
			}
			if (!(connection instanceof HttpURLConnection)) {
				throw new TechnicalException("Not an HTTP URL: " + url, false);
			}
			conn = (HttpURLConnection) connection;
			if (config.getConnectTimeout() != null) {
				conn.setConnectTimeout((int) config.getConnectTimeout().getMillis());
			}
			if (config.getReadTimeout() != null) {
				conn.setReadTimeout((int) config.getReadTimeout().getMillis());
			}
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setUseCaches(false);
			conn.setDoInput(true);

			prepareAuthentication(conn, dynamicCredential, urlData != null ? urlData.getProxy() : null);
			applyRequestMethod(conn);

			Map<String, Object> configurationProperties = new HashMap<String, Object>();
			configurationProperties.put("URL", url.toExternalForm());
			configurationProperties.put("METHOD", requestMethod);

			callback.setOutputFlags(conn);
			callback.handleRequestParameter(conn, callProperties, configurationProperties);

			int status = conn.getResponseCode();
			Map<String, Object> result = new HashMap<String, Object>();
			if (status == HttpURLConnection.HTTP_OK) {
				if (needResponse) {
					callback.handleResponse(status, conn, result, configurationProperties, optimizeForMassData);
				} else {
					callback.handleEmptyResponse(status, conn, result, optimizeForMassData);
				}
			} else {
				callback.handleServerError(status, conn, result);
			}
			return result;
		} catch (EpiBaseException e) {
			throw e;
		} catch (Exception e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.http-operation_failed"), e,
					e instanceof SocketException);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void applyRequestMethod(HttpURLConnection conn) throws ProtocolException {
		try {
			conn.setRequestMethod(requestMethod);
		} catch (ProtocolException e) {
			// HttpURLConnection knows only the standard methods; tunnel the others.
			conn.setRequestMethod("POST");
			conn.setRequestProperty("X-HTTP-Method-Override", requestMethod);
		}
	}

	private void prepareAuthentication(HttpURLConnection conn, NamedReference<Credential> dynamicCredential, ProxyData proxy)
			throws Exception {
		HttpAuthMode mode = config.getAuthMode();
		String[] ciphers = cipherCheck != null ? cipherCheck.getCiphers() : null;
		if (mode != HttpAuthMode.AUTH_CERTIFICATE && conn instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) conn;
			https.setSSLSocketFactory(new OrchestraSSLSocketFactory(null, config.getTrustedServer(), certChecks, ciphers, false));
			https.setHostnameVerifier((host, session) -> true);
		}
		if (mode == HttpAuthMode.AUTH_PWD) {
			NamedReference<Credential> ref = dynamicCredential != null ? dynamicCredential : config.getUserCredentials();
			SecurityService security = ServiceRegistry.getServiceInstance("SecurityService",
					SecurityService.class);
			Credential credential = ref != null ? security.lookupCredential(ref) : null;
			if (credential == null) {
				throw new TechnicalException(LocalizedStringRepository.get("exception.login_credentials_not_specified"), false);
			}
			PasswordAuthentication pwd = (PasswordAuthentication) security.getAuthenticationData(AuthenticationType.PASSWORD,
					credential.getNamedReference());
			if (pwd == null) {
				throw new TechnicalException(LocalizedStringRepository.get("exception.login_credentials_not_specified"), false);
			}
			// answers a 401 (and a proxy 407) challenge of this connection only
			conn.setAuthenticator(HttpUtil.createAuthenticator(pwd.getUserName(), pwd.getPassword(), proxy));
			if (config.isUsePreemptiveAuthorization()) {
				conn.setRequestProperty("Authorization", HttpUtil.basic(pwd.getUserName(), pwd.getPassword()));
			}
		} else if (mode == HttpAuthMode.AUTH_CERTIFICATE) {
			if (!(conn instanceof HttpsURLConnection)) {
				throw new TechnicalException(
						LocalizedStringRepository.get("exception.certificate_authentication_only_possible_for_http-urls"), false);
			}
			HttpsURLConnection https = (HttpsURLConnection) conn;
			NamedReference<Credential> ref = dynamicCredential != null ? dynamicCredential : config.getUserCredentials();
			https.setSSLSocketFactory(new OrchestraSSLSocketFactory(ref, config.getTrustedServer(), certChecks, ciphers,
					config.isCheckSignersAgainstTrustStore()));
			https.setHostnameVerifier((host, session) -> true);
		}
	}
}
