/*
 * Sends one HTTP or HTTPS request per call to serveMethod and turns the response into a message
 * stored under MSG in the call properties. init or reConfigure must run first to build the
 * certificate checks and the dynamic-endpoint flag from the configuration; start and stop only
 * toggle the running flag and reset the counters. serveMethod resolves the URL from the landscape
 * directory or a per-call endpoint and sets timeouts and authentication. It then lets subclasses
 * write the request through setOutputFlags and handleRequestParameter and supply the
 * de-serializer. Success and failure counts and the last error are kept in fields and reported by
 * getState.
 */
package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ExtendedMessageDeSerializer;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.adapter.comon.LandscapeAuthenticator;
import emds.epi.impl.util.Base64;
import emds.util.LocalizedStringRepository;
import emds.util.communication.HttpUtil;
import emds.util.ssl.CertificateChainCheck;
import emds.util.ssl.CertificateCheck;
import emds.util.ssl.CertificateCheckException;
import emds.util.ssl.CertificateCipherCheck;
import emds.util.ssl.CertificateExpirationCheck;
import emds.util.ssl.CheckIssuerByTrustStore;
import emds.util.ssl.CheckTrustedSigner;
import emds.util.ssl.OrchestraSSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.namespace.QName;

/**
 * http-outbound - Basisklasse, die ggf. für andere Client-Adapter genutzt werden kann Im Unterschied zu Stream
 * besitzen Clients i.d.R. keinen eigenen Thread-Management
 *
 */
public abstract class HttpOutboundBase implements OutboundChannel {

    /**
     * Variables
     */

    private String lastError = null;
    private boolean isRunning = false;
    private Date startedAt = null;
    /**
     * Counted by serveMethod and set back to zero by start and resetAdapterState.
     */
    private long successfulRequests = 0;
    private long erroneousRequests = 0;
    private QName channelName = null;
    /**
     * Rebuilt by init from the certificate options and passed to every SSL socket factory created
     * in prepareAuthentication.
     */
    private List<CertificateCheck> certChecks = new ArrayList<CertificateCheck>();
    /**
     * Only set when cipher checking is enabled in certificate mode; prepareAuthentication passes
     * its cipher list, or null when it is absent.
     */
    private CertificateCipherCheck cipherCheck = null;
    /**
     * Copied from the configuration in init; decides whether the endpoint key in the call
     * properties may override the configured URL.
     */
    private boolean wantDynamicEndpoint = false;



    /**
     * Provide the deployed channel name
     */
    public QName getName() {
        return channelName;
    }


    /**
     * Provide current configuration
     */
    protected abstract HttpOutboundConfig getConfiguration();

    /**
     * Provide detailed statistical information's
     */

    @Override
    public AdapterState getState() {

        AdapterState adapterState = new AdapterState();
        AdapterDetailList details = new AdapterDetailList();
        // Reports 1 while started and 0 otherwise; detail rows and the last error are only added
        // while running, so a stopped adapter shows an empty detail list.
        adapterState.setAdapterState(isRunning ? 1 : 0);

        if (isRunning) {
            details.addAdapterDetail("Info", "Mode", "started");
            details.addAdapterDetail("Info", "Starttime", startedAt);
            details.addAdapterDetail("Info", "Successfull requests", successfulRequests);
            details.addAdapterDetail("Info", "Erroneous  requests", erroneousRequests);
            if (lastError != null)
                adapterState.setLastError(lastError);
        }

        adapterState.setDetailInfo(details.getData());
        return adapterState;
    }


    /**
     * Apply adapter configuration
     * @param config
     */
    public void init(Channel config) throws EpiBaseException {

        HttpOutboundConfig outboundConfig = (HttpOutboundConfig) config;
        // Clearing first keeps repeated init calls through reConfigure from piling up duplicate
        // checks.
        certChecks.clear();
        cipherCheck = null;
        // Checks are only added in certificate mode; for example, enabling validity and chain
        // checks gives a CertificateExpirationCheck followed by a CertificateChainCheck.
        if (outboundConfig.getAuthMode() == HttpOutboundConfig.HttpAuth.AUTH_CERTIFICATE) {
            if (outboundConfig.isCheckValidity()) {
                certChecks.add(new CertificateExpirationCheck());
            }
            if (outboundConfig.isCheckCertChain()) {
                certChecks.add(new CertificateChainCheck());
            }
            if (outboundConfig.isCheckCiphers()) {
                cipherCheck = new CertificateCipherCheck(outboundConfig.getCiphers());
            }
            if (outboundConfig.isCheckTrustedSigner()) {
                certChecks.add(new CheckTrustedSigner(outboundConfig.getTrustedSigner()));
            }
            if (outboundConfig.isCheckSignersAgainstTrustStore()) {
                certChecks.add(new CheckIssuerByTrustStore());
            }
        }
        wantDynamicEndpoint = outboundConfig.isDynamicEndpoint();

    }

    /**
     * Can be used to reconfigure a started adapter
     * @param configuration
     * @throws EpiBaseException
     */
    @Override
    public void reConfigure(Channel configuration) throws EpiBaseException {
        init(configuration);
    }

    /**
     * set channel name
     * @param theChannelName qualified name of channel
     */
    public void setName(QName theChannelName) {
        channelName = theChannelName;
    }


    /**
     * Counters restart on each start, but lastError is kept until resetAdapterState.
     */
    public void start() throws EpiBaseException {
        isRunning = true;
        startedAt = new Date();
        successfulRequests = 0;
        erroneousRequests = 0;
    }


    public void stop() throws EpiBaseException {
        isRunning = false;
    }


    protected URL getURL(Map<String, Object> callProperties) throws EpiBaseException, IOException {

        HttpOutboundConfig configuration = getConfiguration();

        // A per-call endpoint is used only when no URL reference is configured, dynamic endpoints
        // are enabled and the call carries the endpoint key. In every other case the URL comes
        // from the landscape entry of the configured reference.
        if (configuration.getUrlReference() == null && wantDynamicEndpoint)
            if (callProperties.containsKey(HttpOutboundConfig.PARAM_ENDPOINT)) {
                return new URL((String) callProperties.get(HttpOutboundConfig.PARAM_ENDPOINT));
            }

        LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        ConnectionFactory factory = landscape.getConnectionFactory(configuration.getUrlReference(), ConnectionFactory.class);
        return ((URLData) factory.getEntry()).getUrl();
    }

    protected abstract void handleRequestParameter(HttpURLConnection httpConnection, Map<String, Object> callProperties) throws EpiBaseException, IOException, CertificateCheckException;

    protected abstract MessageDeSerializer getMessageDeSerializer() throws EpiBaseException, IOException;


    /**
     * Reads the response body through the subclass's de-serializer and stores the resulting
     * message under MSG in resultProperties.
     */
    protected void handleResponse(HttpURLConnection httpConnection, Map<String, Object> resultProperties, boolean optimizeForMassData) throws IOException, EpiBaseException {
        MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageListFactory messageListFactory = messageStore.getMessageListFactory();
        Message message = null;


            // Let DeSerializer handover message
            InputStream in = httpConnection.getInputStream();

            //read http-headers
            Map<String, String> msgProps = new HashMap<String, String>();
            // Each response header becomes a message property, with repeated values joined by
            // commas, so values a and b give "a,b". The entry with a null key, which
            // HttpURLConnection uses for the status line, is dropped.
            for (Map.Entry<String, List<String>> header : httpConnection.getHeaderFields().entrySet()) {
                String value = "";
                List<String> data = header.getValue();
                for (int i = 0; i < data.size(); i++) {
                    if (i > 0) {
                        value += ',';
                    }
                    value += data.get(i);
                }
                if (header.getKey() != null)
                    msgProps.put(header.getKey(), value);
            }

            // Tags the message with the qualified name of this channel's configuration.
            msgProps.put("ORIGINATOR", getConfiguration().getQualifiedName().toString());

            // An extended de-serializer may return several messages: the first becomes MSG and the
            // rest go into an anonymous list under ATTACHMENTS, so three messages give MSG plus
            // two attachments. An empty result leaves MSG null and sets no ATTACHMENTS.
            if (getMessageDeSerializer() instanceof ExtendedMessageDeSerializer) {
                ExtendedMessageDeSerializer extSer = (ExtendedMessageDeSerializer) getMessageDeSerializer();
                List<InboundStreamStep> emptySteps = Collections.<InboundStreamStep>emptyList();
                List<Message> result = extSer.readMessagesFromStream(in, emptySteps, msgProps, optimizeForMassData);
                if (result.size() > 0) {
                    MessageList msgList = messageListFactory.createAnonymousMessageList();
                    message = result.get(0);
                    for (int i = 1; i < result.size(); i++)
                        msgList.add(result.get(i));
                    resultProperties.put("ATTACHMENTS", msgList);
                }
            } else {
                message = getMessageDeSerializer().createMessageFromStream(in, msgProps, optimizeForMassData);
            }
            in.close();
            resultProperties.put("MSG", message);
     
    }


    /**
     * Is used if no response message is configured; stores an empty message as result
     *
     * @param httpConnection
     * @param resultProperties
     */
    protected void handleEmptyResponse(HttpURLConnection httpConnection, Map<String, Object> resultProperties, boolean optimizeForMassData) throws IOException, EpiBaseException {
        // Builds an empty message named {urn:emds}empty, and the builder is closed in finally
        // whether or not getMessage succeeds.
        MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);

        MessageConstructor messageConstructor = null;
        try {
            messageConstructor = msgStore.getMessageBuilder(new QName("urn:emds", "empty"), null, MessageConstructor.class, optimizeForMassData);
            resultProperties.put("MSG", messageConstructor.getMessage());
        } finally {
            if (messageConstructor != null)
                messageConstructor.close();
        }
    }

    /**
     * Used for https to prepare 
     *
     * @param urlConnection
     * @throws Exception
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void prepareAuthentication(HttpURLConnection urlConnection) throws Exception {
        HttpOutboundConfig config = getConfiguration();


        // For HTTPS outside certificate mode the socket factory gets no client credentials and no
        // truststore signer check. certChecks is empty and cipherCheck is null in that mode, so in
        // effect only the trusted-server setting applies.
        if (config.getAuthMode() != HttpOutboundConfig.HttpAuth.AUTH_CERTIFICATE && urlConnection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) urlConnection;

            boolean useTruststore = false;

            https.setSSLSocketFactory(new OrchestraSSLSocketFactory(null, config.getTrustedServer(), certChecks, cipherCheck != null ? cipherCheck.getCiphers() : null, useTruststore));
            https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }

        // Password mode looks up the configured credential and registers it with
        // LandscapeAuthenticator; serveMethod releases it in its finally block.
        if (config.getAuthMode() == HttpOutboundConfig.HttpAuth.AUTH_PWD) {

            SecurityService security = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
            Credential credential = security.lookupCredential(getConfiguration().getUserCredentials());
            if (credential == null)
                throw new TechnicalException(LocalizedStringRepository.get("exception.login_credentials_not_specified"), false);

            LandscapeAuthenticator.prepareAuthentication(credential);

            // Preemptive mode sends the Basic header up front; for example, user u with password p
            // is sent as the Base64 of "u:p".
            if (config.isUsePreemptiveAuthorization()) {
                // if use of preemptive authentication is configured a
                // header entry is used by set auth-data

                PasswordAuthentication passwordData = (PasswordAuthentication) security.getAuthenticationData(AuthenticationType.PASSWORD, credential.getNamedReference());
                String userPassword = passwordData.getUserName() + ':' + passwordData.getPassword();
                String encoding = Base64.encodeBytes(userPassword.getBytes());
                urlConnection.setRequestProperty("Authorization", "Basic " + encoding);
            }

        } else if (config.getAuthMode() == HttpOutboundConfig.HttpAuth.AUTH_CERTIFICATE) {
            // Certificate mode needs an HTTPS connection, so a plain http URL fails here before
            // any request is sent.
            if (!(urlConnection instanceof HttpsURLConnection))
                throw new TechnicalException(LocalizedStringRepository.get("exception.certificate_authentication_only_possible_for_http-urls"), false);

            // Client credentials come from the configured user credentials, and checking signers
            // against the truststore follows its own option.
            HttpsURLConnection https = (HttpsURLConnection) urlConnection;

            // register customized SSL-Factory
            https.setSSLSocketFactory(new OrchestraSSLSocketFactory(config.getUserCredentials(),
                    config.getTrustedServer(), certChecks, cipherCheck != null ? cipherCheck.getCiphers() : null,
                    config.isCheckSignersAgainstTrustStore()));
            https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

        }
    }

    /**
     * Handle General Servererrors
     * @param httpStatusCode   Code returned from server
     * @param httpConn     Incoming Connection
     * @param resultProperties  Outgoing properties holder
     * @throws EpiBaseException
     */
    protected void handleServerError(int httpStatusCode, HttpURLConnection httpConn, Map<String, Object> resultProperties) throws EpiBaseException {
        // Default reaction to a status code of 300 or more: it always throws, passing true in the
        // same flag position that serveMethod fills from canRetryException. Subclasses may
        // override it to record the error in resultProperties instead.
        throw new TechnicalException(LocalizedStringRepository.get("exception.http-response-code_{0}", new Object[]{httpStatusCode}), true);
    }

    /**
     * Hook called before handleRequestParameter; it is empty here, so output on the connection
     * stays as the connection sets it unless a subclass changes it.
     */
    public void setOutputFlags(HttpURLConnection connection) {

    }

    /**
     * Dispatch request
     */
    public Map<String, Object> serveMethod(Map<String, Object> callProperties, boolean optimizeForMassData) throws EpiBaseException {
        URLConnection connection = null;
        HttpURLConnection httpConn = null;
        HttpOutboundConfig configuration = getConfiguration();

        ConnectionFactory factory = null;
        URLData urlData = null;

        // The landscape entry is looked up first so that its proxy can be reused both for a
        // dynamic endpoint and for opening the connection.
        if (configuration.getUrlReference() != null) {

            LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
            factory = landscape.getConnectionFactory(configuration.getUrlReference(), ConnectionFactory.class);
            urlData = (URLData) factory.getEntry();
        }


        // With both a URL reference and dynamic endpoints, a call carrying the endpoint key
        // replaces the factory entry locally with a URLData holding that URL and the configured
        // proxy, before getURL reads the entry. A malformed endpoint string becomes a
        // non-retryable TechnicalException.
        if (configuration.getUrlReference() != null && wantDynamicEndpoint)
            if (callProperties.containsKey(HttpOutboundConfig.PARAM_ENDPOINT)) {
                URLData localURL = new URLData(getConfiguration().getUrlReference().getProcessScenarioID(),
                        configuration.getUrlReference().getID());
                try {
                    localURL.setUrl(new URL((String) callProperties.get(HttpOutboundConfig.PARAM_ENDPOINT)));
                    localURL.setProxy(urlData.getProxy());
                } catch (MalformedURLException ue) {
                    throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_dynamic_endpoint."), ue, false);
                }

                factory.overwriteEntryLocal(localURL);
            }
        try {
            URL url = getURL(callProperties);

            // The landscape proxy is used whenever one is set; without a URL reference urlData
            // stays null and a direct connection is opened.
            if (urlData != null && urlData.getProxy() != null) {
                connection = HttpUtil.prepareProxyConnection(url, urlData.getProxy(), configuration.isUsePreemptiveAuthorization());
            } else {
                connection = url.openConnection();
            }

            // The cast assumes an http or https URL; other schemes fail here and are counted as
            // erroneous.
            httpConn = (HttpURLConnection) connection;
            // Null timeouts leave the connection's defaults in place.
            if (configuration.getConnectTimeout() != null)
                httpConn.setConnectTimeout(configuration.getConnectTimeout().getMillisInt());
            if (configuration.getReadTimeout() != null)
                httpConn.setReadTimeout(configuration.getReadTimeout().getMillisInt());

            // Caching is switched off so that every call reaches the server.
            httpConn.setRequestProperty("Cache-Control",
                    "no-cache");
            httpConn.setDefaultUseCaches(false);
            httpConn.setUseCaches(false);

            // Authentication is set up before handleRequestParameter, because request headers
            // cannot be set on a connection once it is connected.
            prepareAuthentication(httpConn);

            httpConn.setRequestMethod(configuration.getMethod());

            // Input is only requested explicitly when a response message is configured; otherwise
            // handleEmptyResponse does not read the body.
            if (configuration.getResponseMessage() != null)
                httpConn.setDoInput(true);

            setOutputFlags(httpConn);

            handleRequestParameter(httpConn, callProperties);

            // getResponseCode sends the request if it is still pending and waits for the status
            // line.
            int responseCode = httpConn.getResponseCode();

            // If an overriding handleServerError does not throw, the call properties are returned
            // as they are and neither counter changes. The default handler throws, and that
            // failure is counted below as erroneous.
            if (responseCode >= 300) {
                handleServerError(httpConn.getResponseCode(), httpConn, callProperties);
                // execute hook for errorhandling
                return callProperties;
            }

            // return values

            if (configuration.getResponseMessage() != null)
                handleResponse(httpConn, callProperties, optimizeForMassData);
            else
                handleEmptyResponse(httpConn, callProperties, optimizeForMassData);

            successfulRequests++;
            return callProperties;

        } catch (Exception e) {
            // Every failure, including those from subclass hooks, is counted and its message kept
            // for getState. EpiBaseExceptions pass through unchanged, and other exceptions are
            // wrapped and marked retryable only for socket errors.
            erroneousRequests++;
            lastError = e.getLocalizedMessage();
            if (e instanceof EpiBaseException)
                throw (EpiBaseException) e;
            throw new TechnicalException(LocalizedStringRepository.get("exception.http-operation_failed"), e, canRetryException(e));
        } finally {
            // Runs on every path, so the credential registered in prepareAuthentication is
            // released and the connection closed even after an error.
            LandscapeAuthenticator.release();
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }


    /**
     * Only a SocketException, such as a reset connection, marks the failure as retryable; a
     * MalformedURLException or other IOException does not.
     */
    private boolean canRetryException(Exception e) {
        return e instanceof SocketException;
    }


    /**
     * Tells the engine whether global transactions are supported
     *
     * @return True if Adapter supports XA
     */
    public boolean supportsGlobalTransaction() {
        return false;
    }

    /**
     * Resets the monitoring info
     */
    public void resetAdapterState() {
        // Unlike start, this also clears the last error, while the running state and start time
        // stay unchanged.
        lastError = null;
        successfulRequests = 0;
        erroneousRequests = 0;
    }
}
