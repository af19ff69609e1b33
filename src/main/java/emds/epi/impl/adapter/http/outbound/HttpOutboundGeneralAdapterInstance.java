/*
 * Runs one outbound HTTP channel. init reads the channel configuration into an
 * HttpOutboundHandler, builds the optional request, response and error stream chains, and parses
 * the success and error status-code lists. serveMethod works only between start and stop; it first
 * lets prepareURL build a per-call URL from a dynamic endpoint and query parameters, then hands
 * itself to the handler as HttpOutboundCallback, whose methods set headers, write the request
 * body, read the response and deal with error statuses. controlProperties is cleared per call and
 * shared by that call's chains; the counters and last error feed getState.
 */
package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.comon.InboundStreamChain;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.adapter.comon.OutboundStreamChain;
import emds.util.LocalizedStringRepository;
import emds.util.communication.HttpOutboundCallback;
import emds.util.communication.HttpOutboundHandler;
import emds.util.ssl.CertificateCheckException;
import emds.util.type.Parameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * HTTP client implementation
 * 
 * This adapter is responsible for handling all calls through HTTP protocol.
 * 
 */
public class HttpOutboundGeneralAdapterInstance implements OutboundChannel, HttpOutboundCallback {
	/**
	 * Set by init; all request, response, error and URL settings are read from it.
	 */
	private HttpOutboundGeneralChannel channelConfig;
	private HttpOutboundHandler outboundHandler;
	private QName channelName;
	private boolean isRunning = false;
	/**
	 * Each chain is null when its part is disabled in the channel; the callbacks test for null
	 * before using them.
	 */
	private InboundStreamChain responseProcessing;
	private InboundStreamChain errorProcessing;
	private OutboundStreamChain requestProcessing;
	/**
	 * Shared between request writing and response reading within one call; serveMethod clears it
	 * before each call so data does not carry over.
	 */
	private Map<String, Object> controlProperties = new HashMap<String, Object>();
	/**
	 * Cached by init from the query parameter count so prepareURL can return early when there is
	 * nothing to build.
	 */
	private boolean hasQuery = false;
	/**
	 * A status in successCodes is treated as a normal response by handleServerError; one in
	 * errorCodes has its body parsed by the error chain.
	 */
	private Set<Integer> successCodes = new HashSet<Integer>();
	private Set<Integer> errorCodes = new HashSet<Integer>();

	/**
	 * @see emds.epi.decl.server.communicationengine.AdapterInstance#setName(javax.xml.namespace.QName)
	 */
	public void setName(QName channelName) {
		this.channelName = channelName;
	}

	/**
	 * @see emds.epi.decl.server.communicationengine.AdapterInstance#getName()
	 */
	public QName getName() {
		return channelName;
	}

	/**
	 * @see emds.epi.decl.server.communicationengine.AdapterInstance#init(emds.epi.decl.modell.Channel)
	 */
	public void init(Channel channel) throws EpiBaseException {
		channelConfig = (HttpOutboundGeneralChannel) channel;
		// A fresh handler is created on every init, so reConfigure replaces the previous handler
		// together with its settings.
		outboundHandler = new HttpOutboundHandler();
		outboundHandler.initialize(channelConfig.getHttpConfig());
		outboundHandler.setEndpointURL(channelConfig.getUrlReference());
		outboundHandler.setRequestMethod(channelConfig.getMethod());
		outboundHandler.setNeedResponse(channelConfig.isResponseEnabled());
		// The chains read from channelConfig, so it must be assigned above first.
		initRequestStreamChain();
		initResponseStreamChain();
		initErrorStreamChain();
		hasQuery = channelConfig.getQueryParameter().size() > 0;
		// Clearing first keeps codes from an earlier configuration from surviving reConfigure.
		successCodes.clear();
		errorCodes.clear();
		mapStatusCodes(channelConfig.getStatusCodes(), successCodes);
		mapStatusCodes(channelConfig.getErrorCodes(), errorCodes);
	}

	/**
	 * write code list to target
	 * 
	 * @param codeList
	 *            string code list
	 * @param codes
	 *            int codes will be added to this set
	 */
	private static void mapStatusCodes(String codeList, Set<Integer> codes) {
		// Expects a non-null list. Blank entries are skipped and duplicates fold into the set,
		// e.g. " 200, ,404,200" gives {200, 404}; a non-numeric entry throws NumberFormatException
		// and aborts init.
		for (String code : codeList.split(",")) {
			if (code.trim().length() > 0) {
				codes.add(Integer.parseInt(code.trim()));
			}
		}
	}

	/**
	 * @see emds.epi.decl.server.communicationengine.AdapterInstance#start()
	 */
	public void start() throws EpiBaseException {
		// startedAt is set on each start and not cleared by stop; getState shows it only while
		// running.
		isRunning = true;
		startedAt = new Date();
	}

	/**
	 * @see emds.epi.decl.server.communicationengine.AdapterInstance#stop()
	 */
	public void stop() throws EpiBaseException {
		isRunning = false;
	}

	/**
	 * @see emds.epi.decl.server.communicationengine.AdapterInstance#reConfigure(emds.epi.decl.modell.Channel)
	 */
	public void reConfigure(Channel channel) throws EpiBaseException {
		// configuration was (re)set
		init(channel);
	}

	private String lastError = null;
	private Date startedAt = null;
	/**
	 * Only EpiBaseException failures in serveMethod count as erroneous; failures in prepareURL
	 * happen before the try and are not counted.
	 */
	private long successfulRequests = 0;
	private long erroneousRequests = 0;

	/**
	 * @see emds.epi.decl.server.communicationengine.AdapterInstance#resetAdapterState()
	 */
	public void resetAdapterState() {
		// Leaves the running flag and the start time unchanged.
		successfulRequests = 0;
		erroneousRequests = 0;
		lastError = null;
	}

	/**
	 * @see emds.epi.decl.server.communicationengine.AdapterInstance#getState()
	 */
	public AdapterState getState() {
		AdapterState adapterState = new AdapterState();
		AdapterDetailList details = new AdapterDetailList();
		// 1 = running, 0 = stopped
		adapterState.setAdapterState(isRunning ? 1 : 0);
		// When stopped, state 0 with an empty detail list is returned and lastError is not
		// reported.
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
	 * apply dynamic URL to url
	 * 
	 * @param callProperties
	 *            custom call properties
	 * @throws EpiBaseException
	 *             in case of failure
	 */
	public void prepareURL(Map<String, Object> callProperties) throws EpiBaseException {
		// get URL
		if (!hasQuery && !channelConfig.isDynamicEndpoint()) {
			// Without query parameters or a dynamic endpoint, the handler keeps the endpoint set
			// in init and nothing is rebuilt.
			return;
		}
		ConnectionFactory factory = null;
		URLData urlData = null;
		StringBuilder extUrl = new StringBuilder();

		// The landscape entry is looked up only when a URL reference exists; it supplies the base
		// URL and the proxy and is overwritten locally further down.
		if (channelConfig.getUrlReference() != null) {
			LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory",
			        LandscapeDirectory.class);
			factory = landscape.getConnectionFactory(channelConfig.getUrlReference(), ConnectionFactory.class);
			urlData = (URLData) factory.getEntry();
		}

		// A dynamic endpoint comes from the call property keyed by
		// HttpOutboundConfig.PARAM_ENDPOINT and replaces the configured base URL.
		if (channelConfig.isDynamicEndpoint()) {
			extUrl.append((String) callProperties.get(HttpOutboundConfig.PARAM_ENDPOINT));
		} else {
			extUrl.append(urlData.getUrl().toExternalForm());
		}
		// Query values come from call properties named QRY_ plus the parameter name, appended in
		// configured order.
		if (hasQuery) {
			extUrl.append("?");
			try {
				boolean needSep = false;
				for (Parameter param : channelConfig.getQueryParameter()) {
					if (needSep) {
						extUrl.append("&");
					}
					needSep = true;
					Object value = callProperties.get("QRY_" + param.getName());
					extUrl.append(URLEncoder.encode(param.getName(), "UTF-8"));
					if (value != null) {
						String data = value.toString();
						if (data.length() > 0) {
							extUrl.append("=");
							extUrl.append(URLEncoder.encode(data, "UTF-8"));
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				// should never happen, UTF-8 is always supported
			}

		}

		URL dynamicURL = null;
		try {
			// A string that is not an absolute URL, for example when the endpoint property is
			// absent, ends in TechnicalException here.
			dynamicURL = new URL(extUrl.toString());
		} catch (MalformedURLException e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_dynamic_endpoint."), e,
			        false);
		}
		// setup calculated URL (for proxy and things like this)
		outboundHandler.setDynamicURL(dynamicURL);

		// With a URL reference, a copy of its entry carrying the computed URL and the original
		// entry's proxy is written to the factory through overwriteEntryLocal.
		if (channelConfig.getUrlReference() != null) {
			// set new URL
			URLData localURL = URLData.createFromReference(channelConfig.getUrlReference());
			try {
				localURL.setUrl(new URL(extUrl.toString()));
				localURL.setProxy(urlData.getProxy());
			} catch (MalformedURLException e) {
				throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_dynamic_endpoint."),
				        e, false);
			}
			factory.overwriteEntryLocal(localURL);
		}
	}

	/**
	 * @see emds.epi.decl.server.communicationengine.OutboundChannel#serveMethod(java.util.Map,
	 *      boolean)
	 */
	public Map<String, Object> serveMethod(Map<String, Object> callProperties, boolean optimizeForMassData)
	        throws EpiBaseException {
		// A stopped channel rejects the call before any URL work or counting.
		if (!isRunning) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.channel_is_currently_stopped."), true);
		}
		prepareURL(callProperties);
		// Cleared after prepareURL and before the handler runs, so this call's chains start with
		// empty control data.
		controlProperties.clear();
		try {
			// No per-call credential is supplied; the handler receives null.
			NamedReference<Credential> dynamicCredential = null;
			Map<String, Object> result = outboundHandler.executeOperation(this, callProperties, optimizeForMassData,
			        dynamicCredential);
			// Counted only when the handler returns normally; an EpiBaseException is counted, its
			// message kept for getState, and rethrown unchanged.
			successfulRequests++;
			return result;
		} catch (EpiBaseException e) {
			erroneousRequests++;
			lastError = e.getMessage();
			throw e;
		}
	}

	/**
	 * get/init config for request mapping
	 * 
	 * @throws EpiBaseException
	 *             in case of failure
	 */
	public void initRequestStreamChain() throws EpiBaseException {
		// With requests disabled the chain is null, so setOutputFlags leaves output off and
		// handleRequestParameter sends only headers.
		if (!channelConfig.isRequestEnabled()) {
			requestProcessing = null;
			return;
		}
		MessageSerializationConfig serializerConfig = channelConfig.getRequestSerialization();
		List<StreamStepConfig> steps = channelConfig.getRequestSteps();
		MessageSerializerFactory serializerFactory = MessageSerializerFactoryImpl.getInstance();
		MessageSerializer messageSerializer = serializerFactory.createMessageSerializer(
		        channelConfig.getProcessScenarioID(), serializerConfig);
		requestProcessing = new OutboundStreamChain(messageSerializer, steps, channelConfig);
	}

	/**
	 * get/init config for response mapping
	 * 
	 * @throws EpiBaseException
	 *             in case of failure
	 */
	public void initResponseStreamChain() throws EpiBaseException {
		// With responses disabled the chain is null, and handleResponse then records only the
		// status.
		if (!channelConfig.isResponseEnabled()) {
			responseProcessing = null;
			return;
		}
		MessageSerializationConfig deSerializerConfig = channelConfig.getResponseSerialization();
		List<StreamStepConfig> steps = channelConfig.getResponseSteps();
		MessageSerializerFactory deSerializerFactory = MessageSerializerFactoryImpl.getInstance();
		MessageDeSerializer messageDeSerializer = deSerializerFactory.createMessageDeSerializer(
		        channelConfig.getProcessScenarioID(), deSerializerConfig);
		responseProcessing = new InboundStreamChain(messageDeSerializer, steps, channelConfig);
	}

	/**
	 * get/init config for error message mapping
	 * 
	 * @throws EpiBaseException
	 *             in case of failure
	 */
	public void initErrorStreamChain() throws EpiBaseException {
		// Without an error chain, handleServerError still reports the status but does not parse an
		// error body.
		if (!channelConfig.isErrorEnabled()) {
			errorProcessing = null;
			return;
		}
		MessageSerializationConfig deSerializerConfig = channelConfig.getErrorSerialization();
		List<StreamStepConfig> steps = channelConfig.getErrorSteps();
		MessageSerializerFactory deSerializerFactory = MessageSerializerFactoryImpl.getInstance();
		MessageDeSerializer messageDeSerializer = deSerializerFactory.createMessageDeSerializer(
		        channelConfig.getProcessScenarioID(), deSerializerConfig);
		errorProcessing = new InboundStreamChain(messageDeSerializer, steps, channelConfig);
	}

	/**
	 * @see emds.epi.decl.server.communicationengine.OutboundChannel#supportsGlobalTransaction()
	 */
	public boolean supportsGlobalTransaction() {
		// This channel never takes part in a global transaction.
		return false;
	}

	/**
	 * @see emds.util.communication.HttpOutboundCallback#handleRequestParameter(java.net.HttpURLConnection,
	 *      java.util.Map, java.util.Map)
	 */
	public void handleRequestParameter(HttpURLConnection httpConnection, Map<String, Object> requestProperties,
	        Map<String, Object> configurationProperties) throws EpiBaseException, IOException,
	        CertificateCheckException {
		// handle defined parameter
		if (channelConfig.getHttpHeader().size() > 0) {
			for (Parameter param : channelConfig.getHttpHeader()) {
				// Each configured header takes its value from the request property HDR_ plus its
				// name; a missing value sends an empty header instead of leaving it out.
				Object value = requestProperties.get("HDR_" + param.getName());
				httpConnection.setRequestProperty(param.getName(), (value != null) ? value.toString() : "");
			}
		}
		// Headers are set even when there is no body to send.
		if (requestProcessing == null) {
			return;
		}

		// A message under MSG is required whenever the request chain exists.
		Message message = (Message) requestProperties.get("MSG");
		if (message == null) {
			throw new TechnicalException(LocalizedStringRepository
			        .get("exception.no_request_message_was_given._parameter_msg_is_missing/empty"), false);
		}

		// The body is serialized fully into memory first so its length is known for Content-Length
		// before anything is written to the connection.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		requestProcessing.writeMessageToStream(bout, message, requestProperties, controlProperties);
		bout.close();
		byte[] data = bout.toByteArray();
		httpConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
		// The configured content type is used unless the request properties contain a Content-Type
		// key; this check does not itself set a header from that key.
		if (!requestProperties.containsKey("Content-Type")) {
			httpConnection.setRequestProperty("Content-Type", channelConfig.getContentType());
		}
		// Getting the output stream needs doOutput, which setOutputFlags enables under the same
		// non-null chain condition.
		OutputStream out = httpConnection.getOutputStream();
		out.write(data);
		out.close();
	}

	/**
	 * append status info to properties map
	 * 
	 * @param httpStatusCode
	 *            HTTP status code
	 * @param httpConnection
	 *            HTTP connection
	 * @param resultProperties
	 *            map to receive data
	 */
	private void appendStatusInfo(int httpStatusCode, HttpURLConnection httpConnection,
	        Map<String, Object> resultProperties) {
		// Adds HTTP_STATUS and HTTP_MESSAGE to the result; if reading the reason phrase throws,
		// the exception's message is stored instead.
		resultProperties.put("HTTP_STATUS", httpStatusCode);
		String message = "";
		try {
			message = httpConnection.getResponseMessage();
		} catch (Exception e) {
			message = e.getMessage();
		}
		resultProperties.put("HTTP_MESSAGE", message);
	}

	/**
	 * @see emds.util.communication.HttpOutboundCallback#handleResponse(int,
	 *      java.net.HttpURLConnection, java.util.Map, java.util.Map, boolean)
	 */
	public void handleResponse(int httpStatusCode, HttpURLConnection httpConnection,
	        Map<String, Object> resultProperties, Map<String, Object> configurationProperties, boolean optimizeForMassData)
	        throws IOException, EpiBaseException {
		// Status info is recorded even when no response chain exists.
		appendStatusInfo(httpStatusCode, httpConnection, resultProperties);
		if (responseProcessing == null) {
			return;
		}
		Map<String, String> messageProperties = new HashMap<String, String>();
		// The parsed message is stored under MSG; the messageProperties filled by the chain are
		// not used afterwards.
		Message result = responseProcessing.readMessageFromStream(httpConnection.getInputStream(), messageProperties,
		        optimizeForMassData, controlProperties);
		resultProperties.put("MSG", result);
	}

	/**
	 * @see emds.util.communication.HttpOutboundCallback#handleEmptyResponse(int,
	 *      java.net.HttpURLConnection, java.util.Map, boolean)
	 */
	public void handleEmptyResponse(int httpStatusCode, HttpURLConnection httpConnection,
	        Map<String, Object> resultProperties, boolean optimizeForMassData) throws IOException, EpiBaseException {
		appendStatusInfo(httpStatusCode, httpConnection, resultProperties);
	}

	/**
	 * @see emds.util.communication.HttpOutboundCallback#handleServerError(int,
	 *      java.net.HttpURLConnection, java.util.Map)
	 */
	public void handleServerError(int httpStatusCode, HttpURLConnection httpConnection,
	        Map<String, Object> resultProperties) throws EpiBaseException, IOException {
		// A status listed as success is parsed like a normal response, with null configuration
		// properties and mass-data optimization off.
		if (successCodes.contains(httpStatusCode)) {
			// status code is configured as success, handle as regular response
			handleResponse(httpStatusCode, httpConnection, resultProperties, null, false);
		} else if (channelConfig.isErrorEnabled()) {
			Message errorMessage = null;
			// The error body is parsed only for codes in errorCodes; other codes still return
			// normally, with MSG set to null.
			if (errorProcessing != null && errorCodes.contains(httpStatusCode)) {
				Map<String, String> messageProperties = new HashMap<String, String>();
				errorMessage = errorProcessing.readMessageFromStream(httpConnection.getErrorStream(),
				        messageProperties, false, controlProperties);
			}
			appendStatusInfo(httpStatusCode, httpConnection, resultProperties);
			resultProperties.put("MSG", errorMessage);
		} else {
			// With error handling disabled, any status not listed as success becomes a
			// TechnicalException carrying the code.
			throw new TechnicalException(LocalizedStringRepository.get("exception.http-response-code_{0}",
			        new Object[] { httpStatusCode }), true);
		}
	}

	/**
	 * @see emds.util.communication.HttpOutboundCallback#setOutputFlags(java.net.HttpURLConnection)
	 */
	public void setOutputFlags(HttpURLConnection connection) {
		// define that we want to send data
		if (requestProcessing != null) {
			// HttpURLConnection needs doOutput before its output stream can be used; it stays off
			// when there is no request body.
			connection.setDoOutput(true);
		}
	}

}
