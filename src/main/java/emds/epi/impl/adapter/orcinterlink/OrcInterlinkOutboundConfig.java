package emds.epi.impl.adapter.orcinterlink;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.impl.modell.AliasResolver;
import emds.util.Duration;
import emds.util.ServiceInterfaceUtil;
import emds.util.communication.HttpAuthMode;
import emds.util.communication.HttpConfig;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.util.ArrayList;
import java.util.List;

public class OrcInterlinkOutboundConfig extends Channel {
	public enum HttpAuth {
		AUTH_NONE, AUTH_PWD, AUTH_CERTIFICATE
	};

	private List<Parameter> parameters;

	/** parameter name for overriding endpoint */
	static final String PARAM_ENDPOINT = "ctrl_endpoint";
	/** The URL of the inter-link service */
	private Reference<URLData> urlReference;
	/** reference for user credentials, needed HTTP basic authentication */
	private NamedReference<Credential> userCredentials;
	/** The reference of the credential of the server for HTTP/S validation */
	private NamedReference<Credential> trustedServer;
	/**
	 * The reference of the credential of the signer of a server of the server
	 * certificate for HTTP/S validation
	 */
	private NamedReference<Credential> trustedSigner;
	/** True if preemptive http authorization is used */
	private boolean usePreemptiveAuthorization;
	/** Mode of http authentication */
	private HttpAuth authMode;

	/** True if this is a dynamic endpoint, retrieving the endpoint from routing */
	private boolean isDynamicEndpoint;
	/** True if the service should operate in synchronous mode */
	private boolean isSynchronous;

	private Duration readTimeout;

	private boolean checkCiphers;
	private String ciphers;

	private boolean checkValidity;
	private boolean checkCertChain;
	private boolean checkTrustedSigner;

	/**
	 * Creates a new ChannelEntry with an ID and a process scenario ID.
	 * 
	 * @param processScenarioID The ID of the process scenario owning this entry.
	 * @param ID               The ID of the segment.
	 */
	public OrcInterlinkOutboundConfig(String processScenarioID, long ID) {
		super(processScenarioID, ID);
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * emds.epi.decl.modell.Channel#getReferenceElements(emds.epi.decl.modell.
	 * ProcessScenarioReader, java.util.List)
	 */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		referenceList.add(urlReference);
		AliasResolver.resolveAlias(scenario, Credential.class, userCredentials, referenceList);
	}

	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
		if (userCredentials != null) {
			referenceList.add(userCredentials);
		}
		if (trustedServer != null) {
			referenceList.add(trustedServer);
		}
		if (trustedSigner != null) {
			referenceList.add(trustedSigner);
		}
	}

	/**
	 * Creates the default request/response interface.
	 * 
	 * @param scenario The process scenario containing the segment.
	 * @throws EpiBaseException If the default service interface cannot be
	 *                          created.
	 */
	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
		ServiceInterfaceUtil iUtil = new ServiceInterfaceUtil(scenario);
		List<Parameter> additionals = new ArrayList<>();
		additionals.add(new Parameter("IDEMPOTENT", PropertyTypes.BOOLEAN,
				Parameter.UsagePattern.INPUT, false,
				"true indicates orchestra ensures idempotence. This is the default when the parameter is not set"));

		additionals.add(new Parameter("ALREADY_EXECUTED", PropertyTypes.BOOLEAN,
				Parameter.UsagePattern.OUTPUT, false,
				"true indicates that no result is returned since the call was submitted twice"));
			
		iUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST_RESPONSE, "DEFAULT_INTERFACE", true,
				additionals);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * emds.epi.decl.modell.Channel#copyState(emds.epi.decl.modell.ProcessScenario,
	 * emds.epi.decl.modell.Channel)
	 */
	@Override
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		OrcInterlinkOutboundConfig configTarget = (OrcInterlinkOutboundConfig) target;
		super.copyState(scenario, configTarget);
		configTarget.urlReference = urlReference;
		configTarget.userCredentials = userCredentials;
		configTarget.trustedServer = trustedServer;
		configTarget.trustedSigner = trustedSigner;
		configTarget.usePreemptiveAuthorization = usePreemptiveAuthorization;
		configTarget.authMode = authMode;
		configTarget.checkCiphers = checkCiphers;
		configTarget.ciphers = ciphers;
		configTarget.checkValidity = checkValidity;
		configTarget.checkCertChain = checkCertChain;
		configTarget.checkTrustedSigner = checkTrustedSigner;
		configTarget.isDynamicEndpoint = isDynamicEndpoint;
		configTarget.isSynchronous = isSynchronous;
		configTarget.readTimeout = readTimeout;
		configTarget.parameters = TypeHelper.cloneParameterList(parameters);
	}

	/**
	 * Returns the URL reference to an {@link URLData} object.
	 * 
	 * @return The URL of the remote service.
	 */
	public Reference<URLData> getUrlReference() {
		return urlReference;
	}

	/**
	 * Sets the {@link URLData} reference to the URL of the service.
	 * 
	 * @param url The URL of the service
	 */
	public void setUrlReference(Reference<URLData> url) throws EpiBaseException {
		this.urlReference = url;
	}

	/**
	 * Returns the reference to the user credentials.
	 * 
	 * @return The reference to the user credentials
	 */
	public NamedReference<Credential> getUserCredentials() {
		return userCredentials;
	}

	/**
	 * Sets the referenced user credentials.
	 * 
	 * @param userCredentials the reference to the user credentials
	 * @throws EpiBaseException
	 */
	public void setUserCredentials(NamedReference<Credential> userCredentials) throws EpiBaseException {
		this.userCredentials = userCredentials;
	}

	/**
	 * Indicates that the peered Http server will accept a Http header without
	 * waiting for a server response with a WWW-Authenticate header. This will be
	 * used in Basic Authentication and can be used to save server roundtrips and
	 * avoid the latency between send and receive.
	 * 
	 * @return true if preemptive authorization is used
	 */
	public boolean isUsePreemptiveAuthorization() {
		return usePreemptiveAuthorization;
	}

	/**
	 * Sets the Http preemptive authorization property
	 * 
	 * @param usePreemptiveAuthorization The Http preemptive authorization property
	 */
	public void setUsePreemptiveAuthorization(boolean usePreemptiveAuthorization) {
		this.usePreemptiveAuthorization = usePreemptiveAuthorization;
	}

	/**
	 * Returns the authentication mode for the Http data communication.
	 * 
	 * @return The authentication mode for the Http data communication
	 */
	public HttpAuth getAuthMode() {
		if (authMode == null) {
			if (userCredentials == null && !usePreemptiveAuthorization) {
				return HttpAuth.AUTH_NONE;
			} else {
				return HttpAuth.AUTH_PWD;
			}
		} else {
			return authMode;
		}
	}

	/**
	 * Sets the authentication mode for the Http data communication.
	 * 
	 * @param authMode The authentication mode for the Http data communication.
	 */
	public void setAuthMode(HttpAuth authMode) {
		this.authMode = authMode;
	}

	/**
	 * Returns the reference to the server credentials for Https
	 * 
	 * @return The Referecne to the server credentials for Https
	 */
	public NamedReference<Credential> getTrustedServer() {
		return trustedServer;
	}

	/**
	 * Sets the Reference to the http sever credential for https
	 * 
	 * @param trustedServer The Reference to the http server credential for https
	 */
	public void setTrustedServer(NamedReference<Credential> trustedServer) {
		this.trustedServer = trustedServer;
	}

	/**
	 * True if the ciphers are checked
	 * 
	 * @return true if the ciphers are checked
	 */
	public boolean isCheckCiphers() {
		return checkCiphers;
	}

	/**
	 * Sets if the ciphers are checked.
	 * 
	 * @param checkCiphers True if the ciphers shall be checked
	 */
	public void setCheckCiphers(boolean checkCiphers) {
		this.checkCiphers = checkCiphers;
	}

	/**
	 * The list of ciphers as regualar expression.
	 * 
	 * @return The list of ciphers as regualar expression.
	 */
	public String getCiphers() {
		return ciphers;
	}

	/**
	 * Sets the Cipers of the server as regular expression
	 * 
	 * @param ciphers The Cipers of the server as regular expression
	 */
	public void setCiphers(String ciphers) {
		this.ciphers = ciphers;
	}

	/**
	 * True if the validity period is checked.
	 * 
	 * @return True if the validity period is checked
	 */
	public boolean isCheckValidity() {
		return checkValidity;
	}

	/**
	 * Sets the flag if the validity period is checked.
	 * 
	 * @param checkValidity True if the validity period shall be checked
	 */
	public void setCheckValidity(boolean checkValidity) {
		this.checkValidity = checkValidity;
	}

	/**
	 * True if the cert chain is checked.
	 * 
	 * @return True if the cert chain is checked
	 */
	public boolean isCheckCertChain() {
		return checkCertChain;
	}

	/**
	 * Sets the flag if the cert chain shall be checked.
	 * 
	 * @param checkCertChain True if the cert chain shall be checked
	 */
	public void setCheckCertChain(boolean checkCertChain) {
		this.checkCertChain = checkCertChain;
	}

	/**
	 * Returns the reference to HTTP/S signer certificate.
	 * 
	 * @return The reference to HTTP/S signer certificate
	 */
	public NamedReference<Credential> getTrustedSigner() {
		return trustedSigner;
	}

	/**
	 * Sets the reference to HTTP/S signeer certificate.
	 * 
	 * @param trustedSigner The reference to signer certificate
	 */
	public void setTrustedSigner(NamedReference<Credential> trustedSigner) {
		this.trustedSigner = trustedSigner;
	}

	/**
	 * True if the trusted signer is checked
	 * 
	 * @return True if the trusted signer is checked
	 */
	public boolean isCheckTrustedSigner() {
		return checkTrustedSigner;
	}

	/**
	 * Sets the flag if the trusted signer is checked
	 * 
	 * @param checkTrustedSigner True if the trusted signer shall be checked
	 */
	public void setCheckTrustedSigner(boolean checkTrustedSigner) {
		this.checkTrustedSigner = checkTrustedSigner;
	}

	/**
	 * True if endpoint is dynamic
	 * 
	 * @return True if endpoint is dynamic
	 */
	public boolean isDynamicEndpoint() {
		return isDynamicEndpoint;
	}

	/**
	 * Sets dynamic endpoint
	 * 
	 * @param isDynamicEndpoint True if endpoint is dynamic
	 */
	public void setDynamicEndpoint(boolean isDynamicEndpoint) {
		this.isDynamicEndpoint = isDynamicEndpoint;
	}

	/**
	 * True if synchronous is used
	 * 
	 * @return True if synchronous is used
	 */
	public boolean isSynchronous() {
		return isSynchronous;
	}

	/**
	 * Sets synchronous is used
	 * 
	 * @param isSynchronous True if synchronous is used
	 */
	public void setSynchronous(boolean isSynchronous) {
		this.isSynchronous = isSynchronous;
	}

	public HttpConfig getHttpConfig() {
		HttpConfig result = new HttpConfig();
		result.setAuthMode(HttpAuthMode.values()[getAuthMode().ordinal()]);
		result.setCheckCertChain(checkCertChain);
		result.setCheckCiphers(checkCiphers);
		result.setCheckTrustedSigner(checkTrustedSigner);
		result.setCheckValidity(checkValidity);
		result.setCiphers(ciphers);
		result.setTrustedServer(trustedServer);
		result.setTrustedSigner(trustedSigner);
		result.setUsePreemptiveAuthorization(usePreemptiveAuthorization);
		result.setUserCredentials(userCredentials);
		result.setReadTimeout(readTimeout);
		return result;
	}

	public Duration getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(Duration readTimeout) {
		this.readTimeout = readTimeout;
	}
}
