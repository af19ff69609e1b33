/*
 * Sends outbound calls as HTTP POST requests through an HttpOutboundHandler and acts as that
 * handler's callback, writing the request body and reading the reply. init builds the handler from
 * the channel configuration and splits the configured parameters into input and output lists.
 * start and stop flip the running flag, which serveMethod checks before each call. serveMethod
 * sets a per-call URL for dynamic endpoints and hands the call to the handler, which calls back
 * into handleRequestParameter and then into handleResponse, handleEmptyResponse or
 * handleServerError. Request counters and the last error message are kept across calls and
 * reported by getState, so init must run before any call is served.
 */
package emds.epi.impl.adapter.orcinterlink;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.IPersistenceContext;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.messagestore.MessageUtils;
import emds.util.LocalizedStringRepository;
import emds.util.communication.HttpOutboundCallback;
import emds.util.communication.HttpOutboundHandler;
import emds.util.ssl.CertificateCheckException;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class OrcInterLinkOutboundChannelInstance implements OutboundChannel, HttpOutboundCallback {

    /** the used Http-Transmission config */
    private OrcInterlinkOutboundConfig channelConfig;

    /** our HTTP handler */
    private HttpOutboundHandler outboundHandler;

    /** the Adapter name*/
    private QName channelName;

    /** true, when adapter is running, false when stopped */
    private boolean isRunning = false;

    /** the properties returned from control */
    private Map<String, Object> controlProperties = new HashMap<String, Object>();

    /** last occurred error */
    private String lastError = null;

    /** when the adapter was started */
    private Date startedAt = null;

    /** statistics - successful request */
    private long successfulRequests = 0;

    /** statistics - erroneous request */
    private long erroneousRequests = 0;

    /** valid inputparameters */
    private List<Parameter> inputParams;

    /** valid outputparameters */
    private List<Parameter> outputParams;

    public void setName(QName name) {
	this.channelName = name;
    }

    public QName getName() {
	return channelName;
    }

    public void init(Channel channel) throws EpiBaseException {
	channelConfig = (OrcInterlinkOutboundConfig) channel;
	outboundHandler = new HttpOutboundHandler();
	// The handler is configured in full before any call, and responses are awaited only when the
	// channel is synchronous.
	outboundHandler.initialize(channelConfig.getHttpConfig());
	outboundHandler.setEndpointURL(channelConfig.getUrlReference());
	outboundHandler.setRequestMethod("POST");
	outboundHandler.setNeedResponse(channelConfig.isSynchronous());
	inputParams = TypeHelper.filterParameters(channelConfig.getParameters(), TypeHelper.INPUT_FILTER, false);
	outputParams = TypeHelper.filterParameters(channelConfig.getParameters(), TypeHelper.OUTPUT_FILTER, false);
    }

    public void start() throws EpiBaseException {
	isRunning = true;
	startedAt = new Date();
    }

    public void stop() throws EpiBaseException {
	isRunning = false;
    }

    public void reConfigure(Channel channel) throws EpiBaseException {
	// Rebuilds the handler and parameter lists from the new configuration, while the running flag,
	// start time and counters keep their values.
	init(channel);
    }

    public void resetAdapterState() {
    }

    public AdapterState getState() {
	final AdapterState adapterState = new AdapterState();
	AdapterDetailList details = new AdapterDetailList();
	// State 1 means running and 0 stopped; a stopped channel reports no details and no last error,
	// even when one was recorded.
	adapterState.setAdapterState(isRunning ? 1 : 0);
	if (isRunning) {
	    details.addAdapterDetail("Info", "Mode", "started");
	    details.addAdapterDetail("Info", "Starttime", startedAt);
	    details.addAdapterDetail("Info", "Successfull requests", successfulRequests);
	    details.addAdapterDetail("Info", "Erroneous  requests", erroneousRequests);
	    if (lastError != null) {
		adapterState.setLastError(lastError);
	    }
	}
	adapterState.setDetailInfo(details.getData());
	return adapterState;
    }

    /**
     * Prepares a dynamic URL (if needed)
     */
    public void prepareURL(Map<String, Object> callProperties) throws EpiBaseException {
	// Static endpoints keep the URL set in init, so nothing is prepared per call for them.
	if (!channelConfig.isDynamicEndpoint()) {
	    return;
	}

	ConnectionFactory factory = null;
	URLData urlData = null;
	StringBuilder extUrl = new StringBuilder();

	// When a landscape URL reference is configured, its entry is loaded so the stored proxy can be
	// carried over to the per-call URL below.
	if (channelConfig.getUrlReference() != null) {
	    final LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
	    factory = landscape.getConnectionFactory(channelConfig.getUrlReference(), ConnectionFactory.class);
	    urlData = (URLData) factory.getEntry();
	}

	if (channelConfig.isDynamicEndpoint()) {
	    // The endpoint comes from the call properties; if it is absent, StringBuilder appends the
	    // text "null", the URL constructor rejects it, and a TechnicalException results.
	    extUrl.append((String) callProperties.get(OrcInterlinkOutboundConfig.PARAM_ENDPOINT));
	} else {
	    extUrl.append(urlData.getUrl().toExternalForm());
	}

	URL dynamicURL = null;
	try {
	    dynamicURL = new URL(extUrl.toString());
	} catch (MalformedURLException e) {
	    throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_dynamic_endpoint."), e, false);
	}
	outboundHandler.setDynamicURL(dynamicURL);

	// Keeps the referenced landscape entry in step with the dynamic URL: a copy built from the
	// reference gets the per-call URL and the stored proxy, and is passed to overwriteEntryLocal.
	if (channelConfig.getUrlReference() != null) {
	    URLData localURL = URLData.createFromReference(channelConfig.getUrlReference());
	    try {
		localURL.setUrl(new URL(extUrl.toString()));
		localURL.setProxy(urlData.getProxy());
	    } catch (MalformedURLException e) {
		throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_dynamic_endpoint."), e, false);
	    }
	    factory.overwriteEntryLocal(localURL);
	}
    }

    public Map<String, Object> serveMethod(Map<String, Object> callProperties, boolean optimizeForMassData) throws EpiBaseException {
	if (!isRunning) {
	    // A stopped channel rejects every call before any URL or network work takes place.
	    throw new TechnicalException(LocalizedStringRepository.get("exception.channel_is_currently_stopped."), true);
	}
	prepareURL(callProperties);
	controlProperties.clear();
	Map<String, Object> result;
	try {
	    NamedReference<Credential> dynamicCredential = null;
	    // No per-call credential is supplied; the handler receives null and works from its
	    // configured settings.
	    result = outboundHandler.executeOperation(this, callProperties, optimizeForMassData, dynamicCredential);
	    successfulRequests++;
	} catch (EpiBaseException e) {
	    erroneousRequests++;
	    lastError = e.getMessage();
	    // The error is counted and remembered for getState, then rethrown unchanged to the caller.
	    throw e;
	}
	return result;
    }

    public boolean supportsGlobalTransaction() {
	return false;
    }

    public void handleRequestParameter(HttpURLConnection httpConnection, Map<String, Object> requestProperties, Map<String, Object> configurationProperties) throws EpiBaseException, IOException,
	    CertificateCheckException {

	// map variables according parameterlist
	Map<String, Object> propertiesToTransfer = new HashMap<String, Object>();
	// Only properties allowed by the input parameter list are copied into the map that becomes the
	// request body.
	CheckVariableMapping.mapPropertiesToContainerAndCheck(requestProperties, inputParams, propertiesToTransfer);

	httpConnection.setRequestProperty("Content-Type", "APPLICATION/ORCINTERLINK");
	boolean useIdempotency = true;
	// Idempotency is on unless the caller passes an IDEMPOTENT property; when the property is
	// present, it must hold a Boolean.
	if (requestProperties.containsKey("IDEMPOTENT")) {
	    useIdempotency = ((Boolean) requestProperties.get("IDEMPOTENT")).booleanValue();
	}

	if (useIdempotency) {
	    final RuntimeContext context = RuntimeContext.obtainContext();
	    final IPersistenceContext persistenceContext = (IPersistenceContext) context.getContextObject("_PERSISTENCE_CONTEXT_", IPersistenceContext.class);
	    String transactionID;

	    // A transaction ID already persisted in this runtime context is reused, so a repeated call
	    // in the same context sends the same identifier; otherwise a new one is drawn from the
	    // HILO strategy and persisted before it is sent.
	    if (persistenceContext.hasContextObject()) {
		transactionID = (String) persistenceContext.loadContextObject();
	    } else {
		final IdentityService identityService = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
		final IdentifierStrategy identifierStrategy = identityService.getStrategy("HILO");
		transactionID = identifierStrategy.getStringIdentifier("OrcInterLink", "OIL/");
		persistenceContext.persistContextObject(transactionID);
	    }
	    httpConnection.setRequestProperty("OrcTransactionIdentifier", transactionID);
	}

	// Headers must be set before getOutputStream is obtained, because HttpURLConnection rejects
	// request properties once it has connected.
	MarshallingService.marshall(httpConnection.getOutputStream(), propertiesToTransfer);
    }

    public void handleResponse(int httpStatusCode, HttpURLConnection httpConnection, Map<String, Object> resultProperties, Map<String, Object> configurationProperties,
	    boolean optimizeForMassData) throws IOException, EpiBaseException {
	Map<String, Object> ingoingData = new HashMap<String, Object>();

	// The reply is unmarshalled into a scratch map first, so that only values allowed by the
	// output parameter list reach the result.
	UnMarshalling.unMarshall(httpConnection.getInputStream(), ingoingData);

	// map received data to downstream structure
	CheckVariableMapping.mapPropertiesToContainerAndCheck(ingoingData, outputParams, resultProperties);
	// Under persistent quality of service, the result properties are passed to
	// makePersistentInline before they are returned.
	if (RuntimeContext.obtainContext().getQualityOfService() == QualityOfService.PERSISTENT) {
	    MessageUtils.makePersistentInline(resultProperties);
	}
	// Put after the mapping, so this value replaces any ALREADY_EXECUTED entry that came from the
	// reply body.
	resultProperties.put("ALREADY_EXECUTED", Boolean.FALSE);
    }

    public void handleEmptyResponse(int httpStatusCode, HttpURLConnection httpConnection, Map<String, Object> resultProperties, boolean optimizeForMassData) throws IOException,
	    EpiBaseException {
	// An empty body is judged by its status code alone; for example, status 200 with no body gives
	// ALREADY_EXECUTED false and no exception.
	handleServerError(httpStatusCode, httpConnection, resultProperties);
    }

    public void handleServerError(int httpStatusCode, HttpURLConnection httpConnection, Map<String, Object> resultProperties) throws EpiBaseException, IOException {
	// Cleared first so that neither mapped data nor stale values survive next to the status
	// outcome.
	resultProperties.clear();

	if (httpStatusCode == HttpURLConnection.HTTP_OK) {
	    resultProperties.put("ALREADY_EXECUTED", Boolean.FALSE);
	    return;
	}
	// Synchronous success and accepted asynchronous requests both report that the request was not
	// already executed.
	if (httpStatusCode == OrcLinkConstants.OK_ASYNCHRONOUS) {
	    resultProperties.put("ALREADY_EXECUTED", Boolean.FALSE);
	    return;
	}
	// The server reports the request as already processed, for example a repeat carrying the same
	// transaction ID, which is returned as ALREADY_EXECUTED true instead of an error.
	if (httpStatusCode == OrcLinkConstants.OK_ALREADY_EXECUTED) {
	    resultProperties.put("ALREADY_EXECUTED", Boolean.TRUE);
	    return;
	}
	if (httpStatusCode == OrcLinkConstants.OK_TIMEOUT_OCCURRED) {
	    throw new TechnicalException("A timeout occured during the execution.", true);
	}
	if (httpStatusCode == OrcLinkConstants.EXEC_WITH_ERROR) {
	    // For this status, the server sends its error details in the ERRORCODE and ERRORTEXT
	    // headers rather than in the body.
	    String errorCode = httpConnection.getHeaderField("ERRORCODE");
	    String errorText = httpConnection.getHeaderField("ERRORTEXT");
	    throw new TechnicalException("The server signaled an error. Code:[" + errorCode + "], Message: [" + errorText + "]", true);
	}
	// Any status not matched above fails with the numeric code and the HTTP reason phrase.
	throw new TechnicalException("The server signaled an error. Code: " + httpStatusCode + " Message:" + httpConnection.getResponseMessage(), true);
    }

    public void setOutputFlags(HttpURLConnection connection) {
	// Output must be enabled on HttpURLConnection before handleRequestParameter can write the
	// marshalled body.
	connection.setDoOutput(true);
    }

}
