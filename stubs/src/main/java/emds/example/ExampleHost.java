/* Stand-in for the integration server (host, not part of the adapters): the example host that starts the
 * adapters the way the server would. Commands:
 *   serve                      start the demo scenario's inbound channels and print their URLs
 *   call <type> <url> <input>  run one outbound channel against url; input is a file (sent as MSG) or name=value pairs
 *                              (general-out, post-out, parameter-out: http://user:password@... logs in with HTTP Basic)
 *   edit <type>                open the type's channel editor in a window; OK writes, validates and prints the config
 */
package emds.example;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.AdapterInstance;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.StreamRepresentation;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Entry point of the example host.
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		String command = args.length > 0 ? args[0] : "serve";
		switch (command) {
		case "serve":
			serve();
			break;
		case "call":
			call(args);
			break;
		case "edit":
			ExampleEditor.edit(new DemoScenario(), args.length > 1 ? args[1] : "");
			System.exit(0);
			break;
		default:
			System.err.println("usage: serve | call <type> <url> <file | name=value...> | edit <type>");
			System.exit(2);
		}
	}

	private static void call(String[] args) throws Exception {
		DemoScenario demo = new DemoScenario();
		OutboundChannel channel = demo.outbound(args[1], args[2]);
		Map<String, Object> callProperties = new LinkedHashMap<>();
		for (int i = 3; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0) {
				callProperties.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			} else {
				callProperties.put("MSG", readMessage(Paths.get(args[i])));
			}
		}
		try {
			Map<String, Object> result = channel.serveMethod(callProperties, false);
			for (Map.Entry<String, Object> e : result.entrySet()) {
				Object value = e.getValue();
				System.out.println(e.getKey() + " = " + (value instanceof Message ? toText((Message) value) : value));
			}
		} finally {
			channel.stop();
		}
	}

	/** Reads a file into a message: XML files as structured messages, others as binary. */
	public static Message readMessage(Path file) throws Exception {
		MessageStore store = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		Map<String, String> props = new HashMap<>();
		String contentType = file.toString().endsWith(".xml") ? "text/xml" : "application/octet-stream";
		props.put("Content-Type", contentType);
		BinaryMessageBuilder builder = store.getMessageBuilder(new QName("urn:emds", "binary"), props,
				BinaryMessageBuilder.class, false);
		try (InputStream in = Files.newInputStream(file)) {
			builder.loadBinaryMessage(contentType, in);
			return builder.getMessage();
		} finally {
			builder.close();
		}
	}

	/** The message's content as text. */
	public static String toText(Message message) throws Exception {
		StreamRepresentation content = (StreamRepresentation) message.getContent(StreamRepresentation.class);
		if (content == null) {
			return "(empty message)";
		}
		try (InputStream in = content.getStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void serve() throws Exception {
		DemoScenario demo = new DemoScenario();
		demo.startInbound();
		for (Map.Entry<String, AdapterInstance> e : demo.instances.entrySet()) {
			for (String url : DemoScenario.urls(e.getValue())) {
				System.out.println(e.getKey() + "\t" + url);
			}
		}
		if (demo.webdavMaster != null) {
			System.out.println("webdav-master\t" + DemoScenario.servletEngine().getContextPath(demo.webdavMaster)[0]);
		}
		System.out.println("serving on port " + DemoScenario.servletEngine().getPort() + " (Ctrl-C stops)");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				demo.stop();
				DemoScenario.servletEngine().stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		Thread.currentThread().join();
	}
}
