/* Stand-in for the integration server (host, not part of the adapters): the example host's demo scenario.
 * It builds one scenario in memory, registers it with the stand-in services and runs channel instances the
 * way the host does (setName, init, assignEventPublisher, start). */
package emds.example;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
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
import emds.epi.impl.adapter.http.inbound.HttpAdapterPostXML;
import emds.epi.impl.adapter.http.outbound.HttpOutboundGeneralAdapterInstance;
import emds.epi.impl.adapter.http.outbound.HttpOutboundGeneralChannel;
import emds.epi.impl.adapter.http.outbound.HttpOutboundParameterConfig;
import emds.epi.impl.adapter.http.outbound.HttpOutboundParameterInstance;
import emds.epi.impl.adapter.http.outbound.PostOutboundAdapterInstance;
import emds.epi.impl.adapter.http.outbound.PostOutboundChannel;
import emds.epi.impl.baseservices.SimplePersistenceService;
import emds.epi.impl.landscape.SimpleLandscapeDirectory;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.epi.impl.http.SimpleServletEngine;
import emds.epi.impl.modell.SimpleProcessScenario;
import emds.epi.impl.processengine.SimpleEventPublisher;
import emds.epi.impl.security.SimpleSecurityService;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.util.ArrayList;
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
		((SimplePersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", SimplePersistenceService.class))
				.addProcessScenario(ID, scenario);
		((SimpleSecurityService) ServiceRegistry.getServiceInstance("SecurityService", SimpleSecurityService.class))
				.addUser("demo", "demo", "demo-users");
	}

	/** The servlet engine all inbound channels register with. */
	public static SimpleServletEngine servletEngine() {
		return (SimpleServletEngine) ServiceRegistry.getServiceInstance("ServletEngine", SimpleServletEngine.class);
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

	/** Starts one channel of each inbound type. */
	public void startInbound() throws EpiBaseException {
		run(new HttpAdapterGeneralPost(), generalPost("general-post", true));
		run(new HttpAdapterGeneralPost(), generalPost("general-post-async", false));
		run(new HttpAdapterPostXML(), postXml("post-xml"));
		run(new HttpAdapterParameterPost(), parameterPost("parameter-post"));
	}

	/**
	 * Creates and runs an outbound channel of the given type whose landscape entry points at url.
	 *
	 * @param type "general-out", "post-out", "parameter-out", "soap-out" or "orcinterlink-out"
	 */
	public OutboundChannel outbound(String type, String url) throws Exception {
		long urlID = scenario.nextID();
		Reference<URLData> urlRef = scenario.addEntry(URLData.class, urlID, "url-" + type, null);
		((SimpleLandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory", SimpleLandscapeDirectory.class))
				.addURL(urlRef, url);
		switch (type) {
		case "general-out": {
			HttpOutboundGeneralChannel config = scenario.createChannel(HttpOutboundGeneralChannel.class, type);
			config.setUrlReference(urlRef);
			config.setMethod("POST");
			config.setRequestEnabled(true);
			config.setResponseEnabled(true);
			config.setRequestSerialization(OrchestraModelImpl.getInstance().newSerializer("out.xml"));
			config.setResponseSerialization(OrchestraModelImpl.getInstance().newSerializer("in.xml"));
			return run(new HttpOutboundGeneralAdapterInstance(), config);
		}
		case "post-out": {
			PostOutboundChannel config = scenario.createChannel(PostOutboundChannel.class, type);
			config.setUrlReference(urlRef);
			config.setRequestMessage(xmlType);
			config.setResponseMessage(xmlType);
			config.setOutboundSerializer(OrchestraModelImpl.getInstance().newSerializer("out.xml"));
			config.setInboundSerializer(OrchestraModelImpl.getInstance().newSerializer("in.xml"));
			return run(new PostOutboundAdapterInstance(), config);
		}
		case "parameter-out": {
			HttpOutboundParameterConfig config = scenario.createChannel(HttpOutboundParameterConfig.class, type);
			config.setUrlReference(urlRef);
			config.setResponseMessage(xmlType);
			return run(new HttpOutboundParameterInstance(), config);
		}
		default:
			throw new IllegalArgumentException("unknown outbound type " + type);
		}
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
