/*
 * Holds the settings of an outbound HTTP channel: the endpoint URL reference, request method,
 * response message type, credentials, certificate and cipher checks, and the connect and read
 * timeouts. onCreation gives a new channel a default request-response service interface and
 * default timeouts. adjustInterface adds or removes the dynamic-endpoint input parameter on the
 * default interface to match the dynamic-endpoint flag, and copyState copies every field declared
 * here onto another instance. getHttpConfig bundles the settings, with a derived auth mode, into
 * an HttpConfig for the communication layer.
 */
package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.impl.modell.AliasResolver;
import emds.util.Duration;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.TimeUnit;
import emds.util.communication.HttpAuthMode;
import emds.util.communication.HttpConfig;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.List;

/**
 * Adapter configuration
 *
 */
public class HttpOutboundConfig extends Channel {

	/**
	 * Authentication modes; getHttpConfig maps them by ordinal onto HttpAuthMode, so any constant
	 * added or reordered here has to be matched at the same position there.
	 */
	public enum HttpAuth {
		AUTH_NONE, AUTH_PWD, AUTH_CERTIFICATE
	};

	private Reference<URLData> urlReference;
	private String method;
	private Reference<MessageType> responseMessage;
	private NamedReference<Credential> userCredentials;
	private NamedReference<Credential> trustedServer;
	private NamedReference<Credential> trustedSigner;
	private boolean usePreemptiveAuthorization;
	/**
	 * May stay null; getAuthMode then derives the mode from userCredentials and
	 * usePreemptiveAuthorization instead of storing a default.
	 */
	private HttpAuth authMode;
	/**
	 * When true, adjustInterface puts the PARAM_ENDPOINT input parameter on the default interface
	 * so each call can supply its own URL.
	 */
	private boolean isDynamicEndpoint;
	private boolean checkCiphers;
	/**
	 * Cipher list text, passed unchanged to HttpConfig; its format is not checked here.
	 */
	private String ciphers;
	private boolean checkValidity;
	private boolean checkCertChain;
	private boolean checkTrustedSigner;
	private boolean checkSignersAgainstTrustStore;
	/**
	 * Both timeouts get values only from onCreation or their setters; otherwise they stay null and
	 * getHttpConfig passes them on as null.
	 */
	private Duration connectTimeout;
	private Duration readTimeout;

	/**
	 * For dynamic url
	 */
	final static String PARAM_ENDPOINT = "ctrl_endpoint";

	/**
	 * @see emds.epi.decl.modell.Channel#getReferenceElements(emds.epi.decl.modell.ProcessScenarioReader)
	 */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		// Parent references are collected first, then the endpoint URL and the response message
		// type are appended.
		super.getReferenceElements(scenario, referenceList);
		referenceList.add(urlReference);
		referenceList.add(responseMessage);
		
		// The user credential is a named alias, so it is resolved through AliasResolver against
		// the scenario rather than added directly.
		AliasResolver.resolveAlias(scenario, Credential.class, userCredentials, referenceList);
	}

	/**
	 * @see emds.epi.decl.modell.Channel#getNamedReferences(emds.epi.decl.modell.ProcessScenarioReader)
	 */
	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
		// Only the user credential is reported here; trustedServer and trustedSigner are not, and
		// a null credential is skipped.
		if (userCredentials != null) {
			referenceList.add(userCredentials);
		}
	}

	/**
	 * @see emds.epi.decl.EpiBaseObject#EpiBaseObject(String, long)
	 */
	public HttpOutboundConfig(String processScenarioID, long ID) {
		super(processScenarioID, ID);
	}

	/**
	 * @see emds.epi.decl.modell.Channel#onCreation(emds.epi.decl.modell.ProcessScenario)
	 */
	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
		// Every new channel gets a request-response default interface named DEFAULT_INTERFACE.
		ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
		interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST_RESPONSE, "DEFAULT_INTERFACE",
		        true, null);
		// Defaults are 15 seconds to connect and 200 seconds to read; they are set only here, so
		// an instance not created through onCreation starts with null timeouts.
		connectTimeout = new Duration(15, TimeUnit.SECOND);
		readTimeout = new Duration(200, TimeUnit.SECOND);
	}

	/**
	 * @see emds.epi.decl.modell.Channel#copyState(emds.epi.decl.modell.ProcessScenario,
	 *      emds.epi.decl.modell.Channel)
	 */
	@Override
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		// The target must be an HttpOutboundConfig or a subclass; otherwise the cast throws
		// ClassCastException before anything is copied.
		HttpOutboundConfig targetConfig = (HttpOutboundConfig) target;
		super.copyState(scenario, targetConfig);
		// Plain assignments, so source and target end up sharing the same Reference,
		// NamedReference and Duration objects.
		targetConfig.urlReference = urlReference;
		targetConfig.method = method;
		targetConfig.responseMessage = responseMessage;
		targetConfig.userCredentials = userCredentials;
		targetConfig.trustedServer = trustedServer;
		targetConfig.trustedSigner = trustedSigner;
		targetConfig.usePreemptiveAuthorization = usePreemptiveAuthorization;
		targetConfig.authMode = authMode;
		targetConfig.isDynamicEndpoint = isDynamicEndpoint;
		targetConfig.checkCiphers = checkCiphers;
		targetConfig.ciphers = ciphers;
		targetConfig.checkValidity = checkValidity;
		targetConfig.checkCertChain = checkCertChain;
		targetConfig.checkTrustedSigner = checkTrustedSigner;
		targetConfig.connectTimeout = connectTimeout;
		targetConfig.readTimeout = readTimeout;
		targetConfig.checkSignersAgainstTrustStore = checkSignersAgainstTrustStore;
	}

	/**
	 * @return the urlReference
	 */
	public Reference<URLData> getUrlReference() {
		return urlReference;
	}

	/**
	 * @param urlReference
	 *            the urlReference to set
	 */
	public void setUrlReference(Reference<URLData> urlReference) throws EpiBaseException {
		this.urlReference = urlReference;
	}

	/**
	 * @return the method
	 */
	public String getMethod() {
		// An unset method falls back to GET without writing the field, so copyState still copies
		// null.
		if (method == null) {
			return "GET";
		}
		return method;
	}

	/**
	 * @param method
	 *            the method to set
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * @return the responseMessage
	 */
	public Reference<MessageType> getResponseMessage() {
		return responseMessage;
	}

	/**
	 * @param responseMessage
	 *            the responseMessage to set
	 */
	public void setResponseMessage(Reference<MessageType> responseMessage) throws EpiBaseException {
		this.responseMessage = responseMessage;
	}

	/**
	 * @return the userCredentials
	 */
	public NamedReference<Credential> getUserCredentials() {
		return userCredentials;
	}

	/**
	 * @param userCredentials
	 *            the userCredentials to set
	 */
	public void setUserCredentials(NamedReference<Credential> userCredentials) throws EpiBaseException {
		this.userCredentials = userCredentials;
	}

	/**
	 * @return the usePreemptiveAuthorization
	 */
	public boolean isUsePreemptiveAuthorization() {
		return usePreemptiveAuthorization;
	}

	/**
	 * @param usePreemptiveAuthorization
	 *            the usePreemptiveAuthorization to set
	 */
	public void setUsePreemptiveAuthorization(boolean usePreemptiveAuthorization) {
		this.usePreemptiveAuthorization = usePreemptiveAuthorization;
	}

	/**
	 * @return the authMode
	 */
	public HttpAuth getAuthMode() {
		// With no explicit mode, a user credential or preemptive authorization implies password
		// auth: credentials set and preemptive false gives AUTH_PWD, neither set gives AUTH_NONE.
		// An explicitly set mode is returned as is.
		if (authMode == null) {
			if (userCredentials != null || usePreemptiveAuthorization) {
				return HttpAuth.AUTH_PWD;
			} else {
				return HttpAuth.AUTH_NONE;
			}
		}
		return authMode;
	}

	/**
	 * @param authMode
	 *            the authMode to set
	 */
	public void setAuthMode(HttpAuth authMode) {
		this.authMode = authMode;
	}

	/**
	 * @return the trustedServer
	 */
	public NamedReference<Credential> getTrustedServer() {
		return trustedServer;
	}

	/**
	 * @param trustedServer
	 *            the trustedServer to set
	 */
	public void setTrustedServer(NamedReference<Credential> trustedServer) {
		this.trustedServer = trustedServer;
	}

	/**
	 * @return the checkCiphers
	 */
	public boolean isCheckCiphers() {
		return checkCiphers;
	}

	/**
	 * @param checkCiphers
	 *            the checkCiphers to set
	 */
	public void setCheckCiphers(boolean checkCiphers) {
		this.checkCiphers = checkCiphers;
	}

	/**
	 * @return the ciphers
	 */
	public String getCiphers() {
		return ciphers;
	}

	/**
	 * @param ciphers
	 *            the ciphers to set
	 */
	public void setCiphers(String ciphers) {
		this.ciphers = ciphers;
	}

	/**
	 * @return the checkValidity
	 */
	public boolean isCheckValidity() {
		return checkValidity;
	}

	/**
	 * @param checkValidity
	 *            the checkValidity to set
	 */
	public void setCheckValidity(boolean checkValidity) {
		this.checkValidity = checkValidity;
	}

	/**
	 * @return the checkCertChain
	 */
	public boolean isCheckCertChain() {
		return checkCertChain;
	}

	/**
	 * @param checkCertChain
	 *            the checkCertChain to set
	 */
	public void setCheckCertChain(boolean checkCertChain) {
		this.checkCertChain = checkCertChain;
	}

	/**
	 * @return the trustedSigner
	 */
	public NamedReference<Credential> getTrustedSigner() {
		return trustedSigner;
	}

	/**
	 * @param trustedSigner
	 *            the trustedSigner to set
	 */
	public void setTrustedSigner(NamedReference<Credential> trustedSigner) {
		this.trustedSigner = trustedSigner;
	}

	/**
	 * @return the checkTrustedSigner
	 */
	public boolean isCheckTrustedSigner() {
		return checkTrustedSigner;
	}

	/**
	 * @param checkTrustedSigner
	 *            the checkTrustedSigner to set
	 */
	public void setCheckTrustedSigner(boolean checkTrustedSigner) {
		this.checkTrustedSigner = checkTrustedSigner;
	}

	/**
	 * @return the dynamicEndpoint
	 */
	public boolean isDynamicEndpoint() {
		return isDynamicEndpoint;
	}

	/**
	 * @param dynamicEndpoint
	 *            the dynamicEndpoint to set
	 */
	public void setDynamicEndpoint(boolean isDynamicEndpoint) {
		this.isDynamicEndpoint = isDynamicEndpoint;
	}

	/**
	 * @see emds.epi.decl.modell.Channel#adjustInterface(emds.epi.decl.modell.ProcessScenario)
	 */
	public void adjustInterface(ProcessScenario scenario) throws EpiBaseException {
		// The interface is loaded, edited in memory and written back at the end, so the stored
		// interface follows the current dynamic-endpoint flag.
		ServiceInterface serviceInterface = scenario.load(this.getDefaultOperation());
		if (isDynamicEndpoint()) {
			// add dynamic endpoint information
			boolean append = true;

			// The endpoint parameter is appended only if no parameter has that name yet, so
			// repeated calls do not add a duplicate.
			for (Parameter parameter : serviceInterface.getParameter()) {
				if (parameter.getName().equals(PARAM_ENDPOINT)) {
					append = false;
					break;
				}
			}
			if (append) {
				serviceInterface.getParameter().add(new Parameter(PARAM_ENDPOINT, PropertyTypes.STRING,
				        Parameter.UsagePattern.INPUT, false, LocalizedStringRepository
				                .get("description.dynamic_endpoint_information")));
			}
		} else {
			// remove dynamic endpoint information
			boolean remove = false;
			// index is incremented after the name check, so on a match it equals that parameter's
			// position, e.g. 2 when the endpoint parameter is the third one.
			int index = 0;
			for (Parameter parameter : serviceInterface.getParameter()) {
				if (parameter.getName().equals(PARAM_ENDPOINT)) {
					remove = true;
					break;
				}
				index++;
			}
			if (remove) {
				// Only the first parameter with that name is removed.
				serviceInterface.getParameter().remove(index);
			}
		}
		// Stored in both branches, even when nothing changed.
		scenario.store(serviceInterface);
	}

	/**
	 * get configuration in common adapter format
	 * 
	 * @return Configuration instance
	 */
	public HttpConfig getHttpConfig() {
		// A new HttpConfig is built on each call; method, URL, response type and the dynamic flag
		// are not part of it.
		HttpConfig httpConfig = new HttpConfig();
		// getAuthMode is used rather than the field so a null mode is replaced by its derived
		// value; the ordinal picks the HttpAuthMode at the same position, e.g. AUTH_CERTIFICATE
		// (ordinal 2) becomes the third HttpAuthMode.
		httpConfig.setAuthMode(HttpAuthMode.values()[getAuthMode().ordinal()]);
		httpConfig.setCheckCertChain(checkCertChain);
		httpConfig.setCheckCiphers(checkCiphers);
		httpConfig.setCheckTrustedSigner(checkTrustedSigner);
		httpConfig.setCheckValidity(checkValidity);
		httpConfig.setCiphers(ciphers);
		httpConfig.setTrustedServer(trustedServer);
		httpConfig.setTrustedSigner(trustedSigner);
		httpConfig.setCheckSignersAgainstTrustStore(checkSignersAgainstTrustStore);
		httpConfig.setUsePreemptiveAuthorization(usePreemptiveAuthorization);
		httpConfig.setUserCredentials(userCredentials);
		httpConfig.setReadTimeout(readTimeout);
		httpConfig.setConnectTimeout(connectTimeout);
		return httpConfig;
	}

	/**
	 * @return the connectTimeout
	 */
	public Duration getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * @param connectTimeout
	 *            the connectTimeout to set
	 */
	public void setConnectTimeout(Duration connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * @return the readTimeout
	 */
	public Duration getReadTimeout() {
		return readTimeout;
	}

	/**
	 * @param readTimeout
	 *            the readTimeout to set
	 */
	public void setReadTimeout(Duration readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * @return the checkSignersAgainstTrustStore
	 */
	public boolean isCheckSignersAgainstTrustStore() {
		return checkSignersAgainstTrustStore;
	}

	/**
	 * @param checkSignersAgainstTrustStore
	 *            the checkSignersAgainstTrustStore to set
	 */
	public void setCheckSignersAgainstTrustStore(boolean checkSignersAgainstTrustStore) {
		this.checkSignersAgainstTrustStore = checkSignersAgainstTrustStore;
	}
}
