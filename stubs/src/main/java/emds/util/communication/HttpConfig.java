/* Stand-in for the integration server's HTTP client library (host API, not part of the adapters): the common HTTP settings. */
package emds.util.communication;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.util.Duration;

/**
 * The HTTP settings of an outbound channel in the common adapter format, read by
 * {@link HttpOutboundHandler}. A null timeout means "not set".
 */
public class HttpConfig {

	private HttpAuthMode authMode = HttpAuthMode.AUTH_NONE;
	private boolean checkCertChain;
	private boolean checkCiphers;
	private boolean checkTrustedSigner;
	private boolean checkValidity;
	private boolean checkSignersAgainstTrustStore;
	private String ciphers;
	private NamedReference<Credential> trustedServer;
	private NamedReference<Credential> trustedSigner;
	private NamedReference<Credential> userCredentials;
	private boolean usePreemptiveAuthorization;
	private Duration readTimeout;
	private Duration connectTimeout;

	public HttpAuthMode getAuthMode() {
		return authMode;
	}

	/** null is taken as {@link HttpAuthMode#AUTH_NONE}. */
	public void setAuthMode(HttpAuthMode authMode) {
		this.authMode = authMode != null ? authMode : HttpAuthMode.AUTH_NONE;
	}

	public boolean isCheckCertChain() {
		return checkCertChain;
	}

	public void setCheckCertChain(boolean checkCertChain) {
		this.checkCertChain = checkCertChain;
	}

	public boolean isCheckCiphers() {
		return checkCiphers;
	}

	public void setCheckCiphers(boolean checkCiphers) {
		this.checkCiphers = checkCiphers;
	}

	public boolean isCheckTrustedSigner() {
		return checkTrustedSigner;
	}

	public void setCheckTrustedSigner(boolean checkTrustedSigner) {
		this.checkTrustedSigner = checkTrustedSigner;
	}

	public boolean isCheckValidity() {
		return checkValidity;
	}

	public void setCheckValidity(boolean checkValidity) {
		this.checkValidity = checkValidity;
	}

	public boolean isCheckSignersAgainstTrustStore() {
		return checkSignersAgainstTrustStore;
	}

	public void setCheckSignersAgainstTrustStore(boolean checkSignersAgainstTrustStore) {
		this.checkSignersAgainstTrustStore = checkSignersAgainstTrustStore;
	}

	/** The allowed cipher suites, as regular expressions (free text, one or more). */
	public String getCiphers() {
		return ciphers;
	}

	public void setCiphers(String ciphers) {
		this.ciphers = ciphers;
	}

	public NamedReference<Credential> getTrustedServer() {
		return trustedServer;
	}

	public void setTrustedServer(NamedReference<Credential> trustedServer) {
		this.trustedServer = trustedServer;
	}

	public NamedReference<Credential> getTrustedSigner() {
		return trustedSigner;
	}

	public void setTrustedSigner(NamedReference<Credential> trustedSigner) {
		this.trustedSigner = trustedSigner;
	}

	public NamedReference<Credential> getUserCredentials() {
		return userCredentials;
	}

	public void setUserCredentials(NamedReference<Credential> userCredentials) {
		this.userCredentials = userCredentials;
	}

	public boolean isUsePreemptiveAuthorization() {
		return usePreemptiveAuthorization;
	}

	public void setUsePreemptiveAuthorization(boolean usePreemptiveAuthorization) {
		this.usePreemptiveAuthorization = usePreemptiveAuthorization;
	}

	public Duration getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(Duration readTimeout) {
		this.readTimeout = readTimeout;
	}

	public Duration getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(Duration connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
}
