package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.decl.http.HttpInboundProcessor;
import emds.epi.decl.http.ServletEngine;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.adapter.comon.KpiChannelFactory;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.adapter.comon.ProcessStandardhandler;
import emds.epi.impl.adapter.comon.SignalContainer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.http.SimpleServletEngine;
import emds.util.Duration;
import emds.util.LogHelper;
import emds.util.communication.HttpUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

/**
 * Base class with set of common functions for all HTTP adapters.
 *
 */
public abstract class HttpAdapterBase
		implements HttpInboundProcessor, InboundChannel {

	/**
	 * logical name (fully qualified)
	 */
	protected QName name;

	/**
	 * Message type to process
	 */
	protected QName messageType;

	/**
	 * ProcessEngine connector
	 */
	protected ProcessStandardhandler standardHandler;

	/**
	 * supported HTTP operations
	 */
	private Set<HTTP_OPERATION> httpOperations = new HashSet<>();

	/**
	 * adapter currently active ?
	 */
	private boolean isStarted = false;

	/**
	 * Last processing error found
	 */
	private String lastError = null;

	/**
	 * Start time of adapter
	 */
	private Date startedAt = null;

	/**
	 * Number of requests
	 */
	private long processedRequests = 0;

	/**
	 * error counter
	 */
	private long processingErrors = 0;

	/**
	 * KPI management
	 */
	private KpiChannelManager kpiManager = null;

	
	/**
	 * create adapter based on HTTP operation(s) it supports
	 * 
	 * @param httpOperation
	 *            supported HTTP operation(s)
	 */
	protected HttpAdapterBase(HTTP_OPERATION httpOperation) {
		// A one-argument call picks this overload rather than the varargs one. The set then holds
		// exactly this operation.
		httpOperations.add(httpOperation);
	}

	/**
	 * create adapter based on HTTP operation(s) it supports
	 * 
	 * @param httpOperations
	 *            supported HTTP operation(s)
	 */
	protected HttpAdapterBase(HTTP_OPERATION... httpOperations) {
		// Duplicates collapse in the set. An empty argument list leaves no supported operation, so
		// supportsOperation always returns false.
		for (HTTP_OPERATION httpOperation : httpOperations) {
			this.httpOperations.add(httpOperation);
		}
	}

	/**
	 * Init adapter for use (after creation).
	 * @throws EpiBaseException 
	 * 
	 */
	public void init(Channel channelConfig) throws EpiBaseException {		
		// onProcess and resetAdapterState use kpiManager without a null check, so init must run
		// before either. reConfigure calls this again, which looks up the manager anew through
		// getOrInit.
		kpiManager = KpiChannelFactory.getOrInit(channelConfig);
		
	}
	
	
	public void onRegister(ServletEngine servletEngine) {
	}

	public HttpInboundProcessor getParentProcessor() {
		return null;
	}

	public String getBasePath() {
		return getConfiguration().getBasePath();
	}

	public String getContextPath() {
		return getConfiguration().getContextPath();
	}

	public int getAuthMethod() {
		return getConfiguration().getAuthMethod();
	}

	public boolean supportsOperation(HTTP_OPERATION operation) {
		return httpOperations.contains(operation);
	}

	public String getDisplayName() {
		return getConfiguration().getName();
	}

	public String getScenario() {
		return getConfiguration().getProcessScenarioID();
	}

	public String getUniqueName() {
		return getConfiguration().getQualifiedName().toString();
	}

	public boolean isAllowSuperUser() {
		return getConfiguration().isAllowSuperUser();
	}

	
	public Set<NamedReference<Role>> getRoles() {
		return getConfiguration().getRoles();
	}

	public NamedReference<Credential> getTrustedSigner() {
		return getConfiguration().getTrustedSigner();
	}

	/**
	 * Called again on every request and state query. All configuration getters of this class go
	 * through it.
	 */
	public abstract HttpAdapterConfigBase getConfiguration();

	protected ChannelQOSLevel qosLevel = new ChannelQOSLevel();
	/**
	 * Combines with the existing level instead of replacing it. Repeated calls therefore
	 * accumulate requirements on the same instance that onProcess reads.
	 */
	public void setRequiredQOS(ChannelQOSLevel qosLevel) {
		this.qosLevel.combine(qosLevel);
	}
		
	
	public QName getName() {
		return name;
	}

	/**
	 * Details are filled only while started. A stopped adapter reports state 0 with an empty
	 * detail list, and any last error is hidden.
	 */
	public AdapterState getState() {
		AdapterState adapterState = new AdapterState();
		AdapterDetailList details = new AdapterDetailList();
		adapterState.setAdapterState(isStarted ? 1 : 0);
		if (isStarted) {
			details.addAdapterDetail("Info", "Starttime", startedAt);
			details.addAdapterDetail("Info", "Successfull requests", processedRequests);
			details.addAdapterDetail("Info", "Erroneous  requests", processingErrors);
			details.addAdapterDetail("Info", "Context path", getConfiguration().getContextPath());
			details.addAdapterDetail("Info", "Adapter type", getConfiguration().getChannelTypeName());
			// Unlike start and stop, which default to ServletEngine.class, this lookup falls back
			// to SimpleServletEngine.
			ServletEngine servletEngine = ServiceRegistry.getServiceInstance("ServletEngine",
					SimpleServletEngine.class);	//use SimpleServletEngine as fallback		
			for (String url : servletEngine.getContextPath(this)) {
				details.addAdapterDetail("Info", "URL", url);
			}

			if (lastError != null) {
				adapterState.setLastError(lastError);
			}
		}
		adapterState.setDetailInfo(details.getData());
		return adapterState;
	}

	public void reConfigure(Channel channelConfiguration) throws EpiBaseException {
		init(channelConfiguration);
	}

	/**
	 * Recreates the handler on every call. setName must precede start, stop, onProcess and
	 * assignEventPublisher, which all use standardHandler without a null check.
	 */
	public void setName(QName channelName) {
		this.name = channelName;
		standardHandler = new ProcessStandardhandler(this.name.toString(), true);
	}

	/**
	 * Startup of adapter.
	 * 
	 * @throws EpiBaseException
	 */
	public void start() throws EpiBaseException {
		// Registration must succeed before the adapter is flagged as started. A failure here
		// leaves isStarted and startedAt unchanged.
		ServletEngine servletEngine = ServiceRegistry.getServiceInstance("ServletEngine",
				ServletEngine.class);
		servletEngine.registerProcessor(this, httpOperations);
		isStarted = true;
		startedAt = new Date();
	}

	/**
	 * Shutdown of adapter.
	 * 
	 */
	public void stop() throws EpiBaseException {
		ServletEngine servletEngine = ServiceRegistry.getServiceInstance("ServletEngine",
				ServletEngine.class);
		// Unregisters first, so no new request reaches this processor while inbound channels are
		// being signalled to stop.
		servletEngine.unRegisterProcessor(this);
		standardHandler.signalStopOfInboundChannels();
		isStarted = false;
	}

	/**
	 * return standard result from configuration
	 * 
	 * @param resp
	 *            HttpServletResponse to generate output into
	 * @throws IOException
	 */
	public void generateStandardResult(HttpServletResponse resp) throws IOException {
		// A null configured result falls back to "Data received.". Any other value is written into
		// the HTML body as it is, with no escaping.
		String standardResult = getConfiguration().getStandardResult();
		PrintStream print = new PrintStream(resp.getOutputStream());
		resp.setContentType("text/html");
		print.println("<HTML>");
		print.println("<BODY>");
		print.println(standardResult == null ? "Data received." : standardResult);
		print.println("</BODY>");
		print.println("</HTML>");
		// Flushes but does not close, leaving the servlet container in charge of the stream.
		print.flush();
	}

	/*
	 * Following methods may be overwriten by implementation, if behaviour shall
	 * be changed.
	 */

	/**
	 * allow processing of requests without path info
	 * 
	 * @return true if request without Path info may be processed
	 */
	public boolean allowNullPathInfo() {
		return false;
	}

	/**
	 * Check if there are reasons to skip processing of this request. Default is
	 * "don't skip".
	 * 
	 * @param req
	 *            HttpServletRequest retrieved
	 * @return true if request shall be skipped, else false.
	 * @throws EpiBaseException
	 * @throws IOException
	 */
	public boolean canSkipRequest(HttpServletRequest req) throws EpiBaseException, IOException {
		return false;
	}

	/**
	 * generate appropriate message if request has been skipped.
	 * 
	 * @param resp
	 *            to generate answer to
	 * @throws IOException
	 */
	public void generateSkipResponse(HttpServletResponse resp) throws IOException {
		generateStandardResult(resp);
	}

	/**
	 * Execute request without any security checks done
	 * @param req HttpServletRequest to process
	 * @param resp HttpServletResponse to generate output into 
	 * @return true if execution shall be done without any security checks
	 */
	public boolean executeWithoutSecurity(HttpServletRequest req, HttpServletResponse resp) {
		return false;
	}
	
	/**
	 * Return Referenced SuperUser Role. May be null.
	 * @return
	 */
	public Reference<Role> getSuperUserRole() {				
		return null;
	}

	/*
	 * abstract methods to overwrite to implement a functional adapter
	 */

	/**
	 * Transfer input to event properties
	 *
	 * @param req
	 *            to get data from
	 * @param data
	 *            where to set the variables into
	 * @throws EpiBaseException 
	 * @throws IOException 
	 */
	public abstract void handleIngoingData(HttpServletRequest req, VariableContainer data) throws EpiBaseException, IOException; 
	
	
	
	public boolean overwriteCompleteBasePath() {
		return false;
	}

	/**
	 * Transfer process result to metadata to be send back to client.
	 * 
	 * @param container
	 *            ProcessSignal with data
	 * @param resp
	 *            to generate answer to
	 * @throws EpiBaseException 
	 * @throws IOException 
	 */
	public abstract void handleOutgoingData(SignalContainer container, HttpServletResponse resp) throws EpiBaseException, IOException;

	/**
	 * create a (simple) collection of HTTP parameters.
	 * 
	 * @param req
	 *            HttpServletRequest retrieved
	 * @param wantParameters
	 *            shall Query parameters be added to collection
	 * @return Collection of HTTP parameters
	 */
	public Map<String, String> createRequestProperties(HttpServletRequest req, boolean wantParameters) {
		return HttpUtil.createRequestProperties(req, wantParameters);
	}

	/**
	 * generic processing to use by all HTTP adapters
	 */	
	public void onProcess(HTTP_OPERATION operation, HttpServletRequest req, HttpServletResponse resp) throws EpiBaseException {		
		// The KPI start is recorded before the context exists. Every start is then matched by
		// either onInvocationOk or onInvocationErr below.
		HttpAdapterConfigBase httpConfig = getConfiguration();
		kpiManager.onInvocationStart();
		
		RuntimeContextHandle contextHandle = RuntimeContext.createContext(false, qosLevel.getQos());
		// Counted before processing, so skipped and failing requests are included.
		processedRequests++;
		
		try {
			
			if (!canSkipRequest(req)) {
								
				FiredEvent httpDataReceived = new FiredEvent(name,qosLevel.getQos(), httpConfig.getReference());
				handleIngoingData(req, httpDataReceived.getEventProperties());
				if (httpConfig.isSynchronous()) {
					Duration timeout = httpConfig.getSynchronousTimeout();

					// Default of 1000 * 250 = 250000 ms, i.e. 250 s. It applies when neither the
					// channel nor the environment parameter gives a usable value.
					long synchronousTimeout = 1000 * 250;
					if (timeout == null) {
						
						// The environment parameter is consulted only when the channel has no
						// timeout of its own. The channel setting always wins.
						EnvironmentSettingsService environmentService = 
								ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
						
						String parameterName = "Http.synchronous.timeout";
						String strTimeout = environmentService.getParameterValue(parameterName);
						if (null != strTimeout && !strTimeout.isEmpty()) { // We got value of "Http.synchronous.timeout"

							if ("infinite".equals(strTimeout)) {
								synchronousTimeout = 0; // Infinite timeout if value was set to "infinite"								
							} else {

								try {
									// The parsed value is used unchanged in the same unit as
									// getMillis(): "30000" means 30 s. An unparsable value only
									// logs a warning and keeps the 250 s default.
									synchronousTimeout = Long.parseLong(strTimeout);
								}
								catch (NumberFormatException e) {
									LogHelper.logWarning("invalid value of parameter " + parameterName, e);
								}
							}
						}
					} else {
						synchronousTimeout = timeout.getMillis();
					}

					SignalContainer container = standardHandler.signalSynchronousMessage(
							contextHandle, 
							httpDataReceived,
							synchronousTimeout, qosLevel);
					// Any rollback in the catch block or close in finally now applies to this
					// fresh context, not the one handed to the process engine.
					contextHandle = RuntimeContext.createContext(false, qosLevel.getQos()); // create new one, previous one should be used only once
					handleOutgoingData(container, resp);

				} else {
					standardHandler.signalAsynchronousMessage(contextHandle,httpDataReceived, qosLevel);
					contextHandle = RuntimeContext.createContext(false, qosLevel.getQos()); // create new one, previous one should be used only once
					generateStandardResult(resp);
				}
			} else {				
				generateSkipResponse(resp);
			}
			kpiManager.onInvocationOk();
		} catch (Exception e) {
			processingErrors++;
			// May be null when the exception carries no message. The state report then shows no
			// last error.
			lastError = e.getLocalizedMessage();
			contextHandle.rollback();	
			kpiManager.onInvocationErr();					 
			// EpiBaseException passes through unchanged. Every other exception, including
			// IOException, is wrapped in a TechnicalException.
			if (e instanceof EpiBaseException) {
				throw (EpiBaseException) e;
			} else {
				throw new TechnicalException(e,false);
			}
		} finally {
			contextHandle.close();
		}
	}

	/**
	 * forward received response data to the process engine
	 */
	public void onResponseMessage(ProcessSignal processSignal, VariableContainer data, Serializable contextObject) {			
		// contextObject must be a String. Any other type fails with a ClassCastException here.
		standardHandler.signalReceivedData(processSignal, (String) contextObject, data);
	}

	
	/**
	 * Clears counters and the last error but not isStarted or startedAt. Requires init to have set
	 * kpiManager.
	 */
	public final void resetAdapterState() {
		lastError = null;
		processedRequests = 0L;
		processingErrors = 0L;
		kpiManager.onResetChannel();
	}
	
	 public void assignEventPublisher(EventPublisher publisher) {
		 standardHandler.assignEventPublisher(publisher);		 
	 }
	
	public Reference<?> getScenarioReference() {		
		return getConfiguration().getReference();	
	}
}
