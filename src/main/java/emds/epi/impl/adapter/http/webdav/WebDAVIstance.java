package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.decl.http.HttpInboundProcessor;
import emds.epi.decl.http.ServletEngine;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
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
import emds.epi.impl.http.SimpleServletEngine;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

/**
 * The runtime instance of the channel to support WebDAV.
 */
public class WebDAVIstance extends WebDavServer implements HttpInboundProcessor, InboundChannel {

    /* configuration */
    private WebDAVConfig configuration = null;
    private QName channelName = null;    // the channel name
    private boolean isStarted = false;   // true if adapter is started
    private Date startedAt = null;     // date, when started
    private String lastError = null;          // last text of error
    /**
     * Base path from the servlet engine, set in init and passed to process for every request.
     */
    private String COLLECTION_PATH = null;
    // counter
    private long processedRequests = 0;
    private long processingErrors = 0;
    private long signalsSent = 0;
    private EventPublisher publisher;   // event publisher
    private WebDavResource root = null;
    private KpiChannelManager kpiManager = null;
    
    /**
     * Nothing is set up here; init must run before requests, state or reset, because they use
     * configuration, root and kpiManager.
     */
    public WebDAVIstance() {
    	
    }
    
    @Override
	public void setName(QName name) {
		this.channelName = name; 
	}

	@Override
	public QName getName() {
		return channelName;
	}
    
	public void onRegister(ServletEngine servletEngine) { }
	
    /**
     * Initialize the adapter
     *
     * @param config the new configuration
     */
    public void init(Channel config) throws EpiBaseException {
        // The KPI manager is obtained first: onProcess and resetAdapterState call it
        // unconditionally.
        kpiManager = KpiChannelFactory.getOrInit(config);
    	ServletEngine servletEngine=ServiceRegistry.getServiceInstance("ServletEngine", SimpleServletEngine.class);
    	// The channel configuration must be a WebDAVConfig, otherwise the cast throws
    	// ClassCastException.
    	this.configuration =(WebDAVConfig)config;
    	COLLECTION_PATH=servletEngine.getPath(this);

        // The listing templates and scenario ID are copied into WebDavHTTP; its built-in defaults
        // apply only until this runs.
        setWebDavAllowed(this.configuration.isSupportWebDAV());
        getWebDavHTTP().setHtmlCollEntry(configuration.getDirectoryLine());
        getWebDavHTTP().setHtmlEntry(configuration.getMemberLine());
        getWebDavHTTP().setHtmlFooter(configuration.getHtmlFooter());
        getWebDavHTTP().setHtmlHeader(configuration.getHtmlHeader());
        getWebDavHTTP().setScenarioID(configuration.getProcessScenarioID());
    	// The resource tree is rebuilt on every init, so reConfigure replaces the root that
    	// requests are served from.
    	this.root=createWebDavResource(null,"ROOT",servletEngine.getPath(this),configuration);
    } // init

    /**
     * Check if we allows anonymous access to the endpoint
     *
     * @return true access allowed
     */
    public boolean grantAccessToAnonymousCertificate() {
        return configuration.isAllowAnonymousAccess();
    }

    /**
     * Check if we check the signers against the truststore
     *
     * @return true yes
     */
    public boolean checkSignersAgainstTrustStore() {
        return configuration.isCheckSignersAgainstTrustStore();
    }

    /**
     * Check if we check the certificate chain
     *
     * @return true yes
     */
    public boolean checkCertificateChain() {
        return configuration.isCheckCertificateChain();
    }

    /**
     * Check if we check the validity
     *
     * @return true yes
     */
    public boolean checkCertificateValidity() {
        return configuration.isCheckCertificateValidity();
    }

    /**
     * Start the adapter: registers the processor at the servlet engine and the resource at the WebDAV master, if present
     *
     * @throws EpiBaseException some error
     */
    public void start() throws EpiBaseException {
        ServletEngine servletEngine = ServiceRegistry.getServiceInstance("ServletEngine", ServletEngine.class);
        // Registered for GET and for any other operation, so every WebDAV method reaches
        // onProcess.
        servletEngine.registerProcessor(this, new HTTP_OPERATION[]{HTTP_OPERATION.HTTP_GET, HTTP_OPERATION.HTTP_ANY});
        isStarted = true;
        // startedAt is only set here; stop clears isStarted but leaves the last start time.
        startedAt = new Date();
        WebDavMaster webDavMaster = (WebDavMaster) servletEngine.lookupGlobalProcessor(WebDavMaster.class, WebDavMaster.NAME);
        // The master is optional; without one the resource is served only through this processor.
        if (webDavMaster != null) {            
            webDavMaster.registerWebDavResource(this.configuration);            
        }
    } // start

    /**
     * Stop the adapter: unregisters the processor and the resource at the WebDAV master, if present
     */
    public void stop() throws EpiBaseException {
        ServletEngine servletEngine = ServiceRegistry.getServiceInstance("ServletEngine", ServletEngine.class);
        servletEngine.unRegisterProcessor(this);
        isStarted = false;
    	WebDavMaster webDavMaster=(WebDavMaster)servletEngine.lookupGlobalProcessor( WebDavMaster.class , WebDavMaster.NAME );
    	if ( webDavMaster != null ) {
            // Unregistration uses the scenario ID and qualified name, while registration hands
            // over the whole configuration.
            webDavMaster.unregisterWebDavResource(this.configuration.getProcessScenarioID() , this.configuration.getQualifiedName());    		
    	}
    } // stop

    /**
     * Apply a new configuration by initializing the channel again.
     *
     * @throws EpiBaseException illegal configuration
     */
    public void reConfigure(Channel config) throws EpiBaseException {
        // Only init is repeated: registrations at the servlet engine and master and the counters
        // stay as they are.
        init(config);
    }

    @Override
    public void resetAdapterState() {
        // Clears counters and the last error only; isStarted and startedAt are kept.
        lastError = null;
        processedRequests = 0;
        processingErrors = 0;
        signalsSent = 0;
        kpiManager.onResetChannel();
    }

    /**
     * Method to get the internal state of the adapter for monitoring etc.
     *
     * @return the actual state
     */
    public AdapterState getState() {
        AdapterState state = new AdapterState();
        AdapterDetailList details = new AdapterDetailList();

        // State 1 means started, 0 stopped; details and the last error are reported only while
        // started.
        state.setAdapterState(isStarted ? 1 : 0);
        if (isStarted) {
            details.addAdapterDetail("Info", "Mode", "started");
            details.addAdapterDetail("Info", "Starttime", startedAt);
            details.addAdapterDetail("Info", "Successfull requests", processedRequests);
            details.addAdapterDetail("Info", "Erroneous  requests", processingErrors);
            details.addAdapterDetail("Info", "Context path", this.configuration.getContextPath());
            details.addAdapterDetail("Info", "Adapter type", this.configuration.getChannelTypeName());
            details.addAdapterDetail("Info", "Signals", signalsSent);

            ServletEngine servletEngine = ServiceRegistry.getServiceInstance("ServletEngine", SimpleServletEngine.class);
            String[] strURLs=servletEngine.getContextPath( this );

            for ( String url : strURLs )
                details.addAdapterDetail("Info","URL",url);

            if (lastError != null)
                state.setLastError(lastError);
        }
        state.setDetailInfo(details.getData());
        return state;
    } // getState

    /**
     * Return true if we support global transactions
     *
     * @return yes, we do it
     */
    public boolean supportsGlobalTransaction() {
        return true;
    }
    
    public void onProcess(HTTP_OPERATION operation, HttpServletRequest req, HttpServletResponse resp) throws EpiBaseException {
        // Each request counts as a start followed by ok or error. Only EpiBaseException is counted
        // as an error and rethrown unchanged; other exceptions propagate without either outcome.
        kpiManager.onInvocationStart();
        try {
            process(COLLECTION_PATH, root, req, resp);
            kpiManager.onInvocationOk();
            processedRequests++;
        } catch (EpiBaseException e) {
            kpiManager.onInvocationErr();
            processingErrors++;
            throw e;
        }
    }

    @Override
    public void afterProcessHook(WebDavCommand command) throws EpiBaseException {
        // A command must ask for notification; sendOperationNotification additionally checks the
        // configuration.
        if (command.wantNotify()) {
            sendOperationNotification(
            command.getNotifyInfo(),
            command.getResource()
            )
            ;
        }
    }
    /**
     * assign an object implementing the EventPublisher interface to the channel
     *
     * @param publisher
     */
    public void assignEventPublisher(EventPublisher publisher) {
        this.publisher = publisher;
    } // assignEventPublisher
    /**
     * Inform the channel, that a ProcessSignal shall be published to the given process engine
     *
     * @param processSignal the new signal
     * @param data   the attached data
     */
    public void onResponseMessage(ProcessSignal processSignal, VariableContainer data, Serializable contextObject) {
        // nothing to do, we does not support this
    } // onResponseMessage

    protected ChannelQOSLevel qosLevel = new ChannelQOSLevel();

    /**
     * Set the globally required QOS level, it is the maximum of all received
     *
     * @param qosLevel the new level
     */
    public void setRequiredQOS(ChannelQOSLevel qosLevel) {
        this.qosLevel.combine(qosLevel);
    }
    
    /**
     * Generate an event signal to start a process
     *
     * @param operation info about operation
     * @param resource the affected resource
     */
    private void sendOperationNotification(String operation, WebDavResource resource) throws EpiBaseException {
        // With notification disabled no event is built and signalsSent stays unchanged.
        if (!configuration.isSendNotification()) {
            return;
        }
        // The event carries the channel name, the QOS accumulated through setRequiredQOS and the
        // scenario reference.
        FiredEvent ev = new FiredEvent(channelName, qosLevel.getQos(), configuration.getReference());
        
        ev.getEventProperties().setVariable("OPERATION", operation);
        ev.getEventProperties().setVariable("HREF", resource.getHRef());
        ev.getEventProperties().setVariable("MSG", resource.getMessage());
        // The signal is counted before publishing, so a failing publishEvent still increases
        // signalsSent. A publisher must be assigned before the first notifying command.
        signalsSent++;
        // and send it
        publisher.publishEvent(ev, qosLevel);
    } // sendOperationNotification
    
    @Override
    public Reference<Role> getSuperUserRole() {
    	// Fixed runtime role reference with id -1, looked up by its name.
    	return new Reference("RUNTIME", Role.class.getSimpleName(), -1L, "WEBDAV.SUPERUSER");
    }
    
    @Override
    public String getBasePath() {
    	return this.configuration.getBasePath();
    }
    
    @Override
    public String getContextPath() {
    	return this.configuration.getContextPath();
    }
    
    @Override
    public int getAuthMethod() {
    	return this.configuration.getAuthMethod();
    }
    
    @Override
    public Set<NamedReference<Role>> getRoles() {
    	return this.configuration.getRoles();
    }
    
    @Override
    public NamedReference<Credential> getTrustedSigner() {
    	return this.configuration.getTrustedSigner();
    }

    @Override
    public String getDisplayName() {
        return "WebDAV-Channel: "+configuration.getName();
    }
    
    @Override
    public String getScenario() {
        return configuration.getProcessScenarioID();
    }

    @Override
    public String getUniqueName() {
        return configuration.getQualifiedName().toString();
    }

    @Override
    public boolean isAllowSuperUser() {
        return this.configuration.isAllowSuperUser();
    }

    @Override
    public boolean allowNullPathInfo() {
        return true;
    }

    @Override
    public boolean overwriteCompleteBasePath() {
        return false;
    }

    @Override
    public Reference<?> getScenarioReference() {
        return configuration.getReference();
    }
}
