/* Stand-in for the integration server (host, not part of the adapters): the example host's demo scenario.
 * It builds one scenario in memory, registers it with the stand-in services and runs channel instances the
 * way the host does (setName, init, assignEventPublisher, start). */
package emds.example;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.AdapterInstance;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.impl.adapter.http.inbound.HttpAdapterConfigBase;
import emds.epi.impl.adapter.http.inbound.HttpAdapterGeneralPost;
import emds.epi.impl.adapter.http.inbound.HttpAdapterGeneralPostConfig;
import emds.epi.impl.adapter.http.inbound.HttpAdapterParameterConfig;
import emds.epi.impl.adapter.http.inbound.HttpAdapterParameterPost;
import emds.epi.impl.adapter.http.inbound.HttpAdapterPostSOAP;
import emds.epi.impl.adapter.http.inbound.HttpAdapterPostXML;
import emds.epi.impl.adapter.http.inbound.HttpAdapterSoap;
import emds.epi.impl.adapter.http.outbound.HttpOutboundGeneralAdapterInstance;
import emds.epi.impl.adapter.http.outbound.HttpOutboundConfig;
import emds.epi.impl.adapter.http.outbound.HttpOutboundGeneralChannel;
import emds.epi.impl.adapter.http.outbound.HttpOutboundParameterConfig;
import emds.epi.impl.adapter.http.outbound.HttpOutboundParameterInstance;
import emds.epi.impl.adapter.http.outbound.PostOutboundAdapterInstance;
import emds.epi.impl.adapter.http.outbound.PostOutboundChannel;
import emds.epi.impl.adapter.http.outbound.SOAPOutboundAdapterInstance;
import emds.epi.impl.adapter.http.outbound.SOAPOutboundChannel;
import emds.epi.impl.adapter.http.webdav.Directory;
import emds.epi.impl.adapter.http.webdav.WebDAVConfig;
import emds.epi.impl.adapter.http.webdav.WebDAVIstance;
import emds.epi.impl.adapter.http.webdav.WebDavMaster;
import emds.epi.impl.adapter.orcdata.OrchestraDataObjectChannel;
import emds.epi.impl.adapter.orcdata.OrchestraDataObjectConfig;
import emds.epi.impl.adapter.orcinterlink.OrcInterLinkInboundChannelInstance;
import emds.epi.impl.adapter.orcinterlink.OrcInterLinkInboundConfig;
import emds.epi.impl.adapter.orcinterlink.OrcInterLinkOutboundChannelInstance;
import emds.epi.impl.adapter.orcinterlink.OrcInterlinkOutboundConfig;
import emds.epi.impl.baseservices.SimpleConfigurationElement;
import emds.epi.impl.adapter.stream.SOAPMessageSerializerConfig;
import emds.epi.impl.baseservices.SimplePersistenceService;
import emds.epi.impl.landscape.SimpleLandscapeDirectory;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.epi.impl.http.SimpleServletEngine;
import emds.epi.impl.modell.SimpleProcessScenario;
import emds.epi.impl.processengine.SimpleEventPublisher;
import emds.epi.impl.security.SimpleSecurityService;
import emds.util.Duration;
import emds.util.TimeUnit;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The demo scenario "demo": message types, a user, and one channel of each inbound type.
 */
public class DemoScenario {

	public static final String ID = "demo";

	public final SimpleProcessScenario scenario = new SimpleProcessScenario(ID, "Demo");

	/** a generic XML message type (root "data") */
	public final Reference<MessageType> xmlType;

	/** request of the parameter channel: root "form" with the fields "name", "note" and "file" */
	public final Reference<MessageType> formType;

	/** running instances by channel name */
	public final Map<String, AdapterInstance> instances = new LinkedHashMap<>();

	/** the process-engine stand-in of each running inbound instance, by channel name */
	public final Map<String, SimpleEventPublisher> publishers = new LinkedHashMap<>();

	private final List<AdapterInstance> started = new ArrayList<>();

	public DemoScenario() {
		xmlType = scenario.addMessageType("Data", new QName("data"));
		formType = scenario.addMessageType("Form", new QName("form"), "name", "note", "file");
		scenario.addRole("demo-users");
		ServiceRegistry.getServiceInstance("PersistenceService", SimplePersistenceService.class)
				.addProcessScenario(ID, scenario);
		ServiceRegistry.getServiceInstance("SecurityService", SimpleSecurityService.class)
				.addUser("demo", "demo", "demo-users");
	}

	/** The servlet engine all inbound channels register with. */
	public static SimpleServletEngine servletEngine() {
		return ServiceRegistry.getServiceInstance("ServletEngine", SimpleServletEngine.class);
	}

	/** Creates the general POST channel (synchronous or not). */
	public HttpAdapterGeneralPostConfig generalPost(String name, boolean synchronous) throws EpiBaseException {
		HttpAdapterGeneralPostConfig config = scenario.createChannel(HttpAdapterGeneralPostConfig.class, name);
		config.setRequestMessage(xmlType);
		if (synchronous) {
			config.setResponseMessage(xmlType);
		}
		return synchronous(config, synchronous);
	}

	/** The synchronous general POST channel behind HTTP Basic auth (auth method 1), open to the role "demo-users". */
	public HttpAdapterGeneralPostConfig generalPostAuth(String name) throws EpiBaseException {
		HttpAdapterGeneralPostConfig config = generalPost(name, true);
		config.setAuthMethod(SimpleServletEngine.AUTH_BASIC);
		config.setRoles(scenario, new HashSet<>(List.of(new NamedReference<Role>(ID, "demo-users"))));
		return config;
	}

	/** Creates the POST XML channel. */
	public HttpAdapterConfigBase postXml(String name) throws EpiBaseException {
		return synchronous(scenario.createChannel(HttpAdapterConfigBase.class, name), true);
	}

	/** Creates the parameter channel (form fields into a "form" message). */
	public HttpAdapterParameterConfig parameterPost(String name) throws EpiBaseException {
		HttpAdapterParameterConfig config = scenario.createChannel(HttpAdapterParameterConfig.class, name);
		config.setRequestMessage(formType);
		config.setResponseMessage(formType);
		config.setWantStandardFormat(true);
		return synchronous(config, true);
	}

	private <C extends HttpAdapterConfigBase> C synchronous(C config, boolean synchronous) {
		config.setSynchronous(synchronous);
		config.setSynchronousTimeout(new Duration(30, TimeUnit.SECOND));
		return config;
	}

	/**
	 * Runs a channel instance the way the host does: setName, init, the process-engine stand-in for
	 * inbound channels, start.
	 */
	public <A extends AdapterInstance> A run(A instance, Channel config) throws EpiBaseException {
		instance.setName(config.getQualifiedName());
		instance.init(config);
		if (instance instanceof InboundChannel) {
			SimpleEventPublisher publisher = new SimpleEventPublisher((InboundChannel) instance);
			((InboundChannel) instance).assignEventPublisher(publisher);
			publishers.put(config.getName(), publisher);
		}
		instance.start();
		started.add(instance);
		instances.put(config.getName(), instance);
		return instance;
	}

	/** The SOAP channels' message type: root {urn:demo:soap}order with "id" and "item" (found or added). */
	public Reference<MessageType> soapType() {
		for (Reference<MessageType> ref : scenario.getElements(MessageType.class)) {
			if ("Order".equals(scenario.load(ref).getName())) {
				return ref;
			}
		}
		return scenario.addMessageType("Order", new QName("urn:demo:soap", "order"), "id", "item");
	}

	/**
	 * Creates the SOAP channel (synchronous, request and response "order") and gives its operation the
	 * parameters its editor writes: MSG in, MSG out and ATTACHMENTS.
	 */
	public HttpAdapterSoap soapIn(String name) throws EpiBaseException {
		HttpAdapterSoap config = synchronous(scenario.createChannel(HttpAdapterSoap.class, name), true);
		config.setRequestMessage(soapType());
		config.setResponseMessage(soapType());
		ServiceInterface operation = scenario.load(config.getDefaultOperation());
		List<Parameter> params = new ArrayList<>();
		params.add(new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT, true, "request message"));
		params.get(0).setMessageType(soapType());
		params.add(new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.OUTPUT, true, "response message"));
		params.get(1).setMessageType(soapType());
		params.add(new Parameter("ATTACHMENTS", PropertyTypes.MESSAGELIST, Parameter.UsagePattern.IN_OUT, false, "SOAP Attachments"));
		operation.setParameter(params);
		scenario.store(operation);
		return config;
	}

	private static Parameter param(String name, PropertyTypes type, Parameter.UsagePattern usage, boolean required) {
		return new Parameter(name, type, usage, required, null);
	}

	/**
	 * Creates a data-object channel: "name" (string, required), "count" (int) and "doc" (message) in
	 * and out, "note" (string) in only.
	 */
	public OrchestraDataObjectConfig dataObject(String name, boolean synchronous) throws EpiBaseException {
		OrchestraDataObjectConfig config = scenario.createChannel(OrchestraDataObjectConfig.class, name);
		config.setParameters(new ArrayList<>(List.of(param("name", PropertyTypes.STRING, Parameter.UsagePattern.IN_OUT, true),
				param("count", PropertyTypes.INT, Parameter.UsagePattern.IN_OUT, false),
				param("doc", PropertyTypes.MESSAGE, Parameter.UsagePattern.IN_OUT, false),
				param("note", PropertyTypes.STRING, Parameter.UsagePattern.INPUT, false))));
		return synchronous(config, synchronous);
	}

	/** The inter-link channels' parameters: "name" (string, required), "note" (string) and "MSG" (message) in and out. */
	private static List<Parameter> interlinkParameters() {
		return new ArrayList<>(List.of(param("name", PropertyTypes.STRING, Parameter.UsagePattern.IN_OUT, true),
				param("note", PropertyTypes.STRING, Parameter.UsagePattern.IN_OUT, false),
				param("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.IN_OUT, false)));
	}

	/** Creates the synchronous inter-link inbound channel. */
	public OrcInterLinkInboundConfig interlinkIn(String name) throws EpiBaseException {
		OrcInterLinkInboundConfig config = scenario.createChannel(OrcInterLinkInboundConfig.class, name);
		config.setParameters(interlinkParameters());
		return synchronous(config, true);
	}

	/** Creates the synchronous inter-link outbound channel to the landscape entry url. */
	public OrcInterlinkOutboundConfig interlinkOut(String name, Reference<URLData> url) throws EpiBaseException {
		OrcInterlinkOutboundConfig config = scenario.createChannel(OrcInterlinkOutboundConfig.class, name);
		config.setUrlReference(url);
		config.setSynchronous(true);
		config.setReadTimeout(new Duration(60, TimeUnit.SECOND));
		config.setParameters(interlinkParameters());
		return config;
	}

	/** the WebDAV master of the servlet engine (set by startWebdav) */
	public WebDavMaster webdavMaster;

	/**
	 * Starts the WebDAV master (once per servlet engine: a global processor with webdav="true" and Basic
	 * auth, user "admin") and a WebDAV channel with its root ("dav-editors": read, create, update,
	 * delete) and the sub-directory "archive" ("dav-readers": read, create). Users "editor" (both roles)
	 * and "reader" ("dav-readers"), passwords as the names.
	 */
	public WebDAVIstance startWebdav(String name) throws EpiBaseException {
		SimpleSecurityService security = ServiceRegistry.getServiceInstance("SecurityService", SimpleSecurityService.class);
		security.addUser("editor", "editor", "dav-editors", "dav-readers");
		security.addUser("reader", "reader", "dav-readers");
		security.addUser("admin", "admin", "WEBDAV.SUPERUSER");
		webdavMaster = (WebDavMaster) servletEngine().lookupGlobalProcessor(WebDavMaster.class, WebDavMaster.NAME);
		if (webdavMaster == null) {
			WebDavMaster master = new WebDavMaster();
			try {
				master.loadConfiguration(new SimpleConfigurationElement().setAttribute("webdav", "true")
						.setAttribute("auth", String.valueOf(SimpleServletEngine.AUTH_BASIC)));
			} catch (Exception e) {
				throw new TechnicalException("WebDAV master configuration failed", e, false);
			}
			servletEngine().registerGlobalProcessor(master, WebDavMaster.NAME);
			webdavMaster = master;
		}
		WebDAVConfig config = scenario.createChannel(WebDAVConfig.class, name);
		config.setWebdavCollection(name);
		config.setSupportWebDAV(true);
		config.setSendNotification(true);
		config.setAuthMethod(SimpleServletEngine.AUTH_BASIC);
		config.setRoles(scenario, new HashSet<>(List.of(scenario.addRole("dav-editors"), scenario.addRole("dav-readers"))));
		config.setDirectories(new ArrayList<>(List.of(directory("<ROOT>", "dav-editors", true, true),
				directory("archive", "dav-readers", false, false))));
		return run(new WebDAVIstance(), config);
	}

	/** A directory row with read and create rights, plus update and delete if asked. */
	private static Directory directory(String name, String role, boolean update, boolean delete) {
		Directory dir = new Directory();
		dir.setName(name);
		dir.setRole(role);
		dir.setAllowRead(true);
		dir.setAllowCreate(true);
		dir.setAllowUpdate(update);
		dir.setAllowDelete(delete);
		return dir;
	}

	/** Starts one channel of each inbound type. */
	public void startInbound() throws EpiBaseException {
		run(new HttpAdapterGeneralPost(), generalPost("general-post", true));
		run(new HttpAdapterGeneralPost(), generalPost("general-post-async", false));
		run(new HttpAdapterGeneralPost(), generalPostAuth("general-post-auth"));
		run(new HttpAdapterPostXML(), postXml("post-xml"));
		run(new HttpAdapterParameterPost(), parameterPost("parameter-post"));
		run(new HttpAdapterPostSOAP(), soapIn("soap-in"));
		run(new OrchestraDataObjectChannel(), dataObject("data-object", true));
		run(new OrchestraDataObjectChannel(), dataObject("data-object-async", false));
		run(new OrcInterLinkInboundChannelInstance(), interlinkIn("interlink-in"));
		startWebdav("webdav");
	}

	/**
	 * Creates and runs an outbound channel of the given type whose landscape entry points at url.
	 *
	 * @param type "general-out", "post-out", "parameter-out", "soap-out" or "orcinterlink-out"
	 */
	public OutboundChannel outbound(String type, String url) throws Exception {
		Reference<URLData> urlRef = scenario.addEntry(URLData.class, "url-" + type, null);
		ServiceRegistry.getServiceInstance("LandscapeDirectory", SimpleLandscapeDirectory.class)
				.addURL(urlRef, url);
		switch (type) {
		case "general-out":
			return run(new HttpOutboundGeneralAdapterInstance(), httpOut(generalOut(type), urlRef, url));
		case "post-out":
			return run(new PostOutboundAdapterInstance(), httpOut(postOut(type), urlRef, url));
		case "parameter-out":
			return run(new HttpOutboundParameterInstance(), httpOut(parameterOut(type), urlRef, url));
		case "soap-out":
			return run(new SOAPOutboundAdapterInstance(), httpOut(soapOut(type), urlRef, url));
		case "orcinterlink-out":
			return run(new OrcInterLinkOutboundChannelInstance(), interlinkOut(type, urlRef));
		default:
			throw new IllegalArgumentException("unknown outbound type " + type);
		}
	}

	/**
	 * The general out channel as its editor writes it: the MSG sent as XML (POST), the answer read as
	 * XML; status 500 is read (binary) into MSG with HTTP_STATUS, any other error status fails the call.
	 */
	public HttpOutboundGeneralChannel generalOut(String name) throws EpiBaseException {
		HttpOutboundGeneralChannel config = scenario.createChannel(HttpOutboundGeneralChannel.class, name);
		config.setMethod("POST");
		config.setHttpHeader(new ArrayList<>());
		config.setQueryParameter(new ArrayList<>());
		config.setRequestEnabled(true);
		config.setContentType("text/xml");
		config.setRequestSerialization(OrchestraModelImpl.getInstance().newSerializer("out.xml"));
		config.setResponseEnabled(true);
		config.setResponseSerialization(OrchestraModelImpl.getInstance().newSerializer("in.xml"));
		config.setStatusCodes("200");
		config.setErrorEnabled(true);
		config.setErrorCodes("500");
		config.setErrorSerialization(OrchestraModelImpl.getInstance().newSerializer("in.binary"));
		return config;
	}

	/**
	 * The SOAP out channel: MSG sent whole as the SOAP body (style 1), the answer read as "order"; a
	 * WS-Security UsernameToken (digest) of the credential "soap-login-<name>" (demo/demo) and WS-Addressing
	 * headers.
	 */
	public SOAPOutboundChannel soapOut(String name) throws EpiBaseException {
		SOAPOutboundChannel config = scenario.createChannel(SOAPOutboundChannel.class, name);
		config.setMethod("POST");
		config.setSoapStyle(1);
		config.setResponseMessage(soapType());
		NamedReference<Credential> login = scenario.addCredential("soap-login-" + name, CredentialType.TECHNICAL_LOGIN);
		ServiceRegistry.getServiceInstance("SecurityService", SimpleSecurityService.class)
				.addPasswordCredential(login, "demo", "demo");
		config.getSerializerConfig().setWsUserCredentials(login);
		config.getSerializerConfig().setWsAuthMode(SOAPMessageSerializerConfig.WSS_AUTH_MODE.WS_PWD_DIGEST);
		config.getSerializerConfig().setWsaMode(SOAPMessageSerializerConfig.WSS_ADRESSING.WSA_SIMPLE);
		return config;
	}

	/** The POST out channel: MSG as the XML body, the answer (and a 500 body) read as XML. */
	public PostOutboundChannel postOut(String name) throws EpiBaseException {
		PostOutboundChannel config = scenario.createChannel(PostOutboundChannel.class, name);
		config.setMethod("POST");
		config.setParameters(new ArrayList<>());
		config.setRequestMessage(xmlType);
		config.setResponseMessage(xmlType);
		config.setOutboundSerializer(OrchestraModelImpl.getInstance().newSerializer("out.xml"));
		config.setInboundSerializer(OrchestraModelImpl.getInstance().newSerializer("in.xml"));
		config.setErrorSerializer(OrchestraModelImpl.getInstance().newSerializer("in.xml"));
		return config;
	}

	/** The parameter out channel: the parameters "name" and "note" (the demo form's fields) POSTed as a form. */
	public HttpOutboundParameterConfig parameterOut(String name) throws EpiBaseException {
		HttpOutboundParameterConfig config = scenario.createChannel(HttpOutboundParameterConfig.class, name);
		config.setMethod("POST");
		List<Parameter> params = new ArrayList<>();
		params.add(new Parameter("name", PropertyTypes.STRING, Parameter.UsagePattern.INPUT, false, "name"));
		params.add(new Parameter("note", PropertyTypes.STRING, Parameter.UsagePattern.INPUT, false, "note"));
		config.setParameters(params);
		config.setResponseMessage(formType);
		return config;
	}

	/**
	 * Points an HTTP out channel at its landscape entry; user:password in the URL (the entry keeps the
	 * URL without it) selects password login (preemptive) with a credential of the demo scenario.
	 */
	private <C extends HttpOutboundConfig> C httpOut(C config, Reference<URLData> urlRef, String url) throws Exception {
		config.setUrlReference(urlRef);
		String userInfo = new java.net.URL(url).getUserInfo();
		if (userInfo != null) {
			ServiceRegistry.getServiceInstance("LandscapeDirectory", SimpleLandscapeDirectory.class)
					.addURL(urlRef, url.replace(userInfo + "@", ""));
			NamedReference<Credential> login = scenario.addCredential("login-" + config.getName(), CredentialType.TECHNICAL_LOGIN);
			int colon = userInfo.indexOf(':');
			ServiceRegistry.getServiceInstance("SecurityService", SimpleSecurityService.class)
					.addPasswordCredential(login, colon < 0 ? userInfo : userInfo.substring(0, colon),
							colon < 0 ? "" : userInfo.substring(colon + 1));
			config.setAuthMode(HttpOutboundConfig.HttpAuth.AUTH_PWD);
			config.setUserCredentials(login);
			config.setUsePreemptiveAuthorization(true);
		}
		return config;
	}

	/** The URLs of a running inbound channel, as its state shows them. */
	public static List<String> urls(AdapterInstance instance) {
		List<String> urls = new ArrayList<>();
		instance.getState().getDetailInfo().forEach(d -> {
			if ("URL".equals(d.getName())) {
				urls.add(String.valueOf(d.getValue()));
			}
		});
		return urls;
	}

	/** Stops every started instance. */
	public void stop() throws EpiBaseException {
		for (AdapterInstance instance : started) {
			instance.stop();
		}
		started.clear();
	}
}
