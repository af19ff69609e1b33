/*
 * Runs a WebDAV channel named "webdav" in a fresh demo scenario for each test and reaches it over
 * HTTP at base, its first URL. send() uses the JDK HTTP client with Basic credentials whose
 * password is the user name. raw() writes a request by hand over a socket, for cases the client
 * cannot produce, such as a body shorter than its Content-Length or no User-Agent. Tests check
 * status codes, bodies, the events the channel publishes, and the roles of the directories. Other
 * tests call WebDavUtil.save, copyState and the date formatter directly, and the last one goes
 * through the servlet engine's WebDAV master.
 */
package emds.epi.impl.adapter.http.webdav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.example.DemoScenario;
import emds.example.ExampleHost;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The WebDAV channel and the WebDAV master, run by the example host and reached over HTTP.
 */
class WebDavTest {

	/**
	 * A PROPFIND body that asks for all properties.
	 */
	private static final String ALLPROP = "<D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";

	private DemoScenario demo;
	private String base;

	@BeforeEach
	void start() throws Exception {
		// Set before each scenario is constructed, so it is in place when the channel starts.
		System.setProperty("epi.http.port", "0");
		demo = new DemoScenario();
		base = DemoScenario.urls(demo.startWebdav("webdav")).get(0);
	}

	@AfterEach
	void stop() throws Exception {
		// Runs after every test, so each test begins with a new scenario and channel.
		demo.stop();
	}

	/** A request as user (password = user name; null: no credentials) with an optional body and headers. */
	private static HttpResponse<String> send(String method, String url, String user, String body, String... headers) throws Exception {
		// A null body sends no body at all rather than an empty string.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (user != null) {
			String pair = user + ":" + user;
			// The password equals the user name, for example "editor:editor" encoded in Base64.
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		}
		if (headers.length > 0) {
			// headers are name/value pairs in turn, for example "Depth", "1".
			request.headers(headers);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A request as editor written by hand with its own headers and body, read until the server closes. */
	private String raw(String method, String path, String headers, String body) throws Exception {
		URI uri = URI.create(base);
		try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
			String pair = Base64.getEncoder().encodeToString("editor:editor".getBytes(StandardCharsets.UTF_8));
			// The request line is the base path plus path; Host is a fixed dummy value, and the
			// only headers are Authorization and the ones given, so no User-Agent is sent.
			socket.getOutputStream().write((method + " " + uri.getPath() + path + " HTTP/1.1\r\nHost: x\r\nAuthorization: Basic "
					+ pair + "\r\n" + headers + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
			// Closing the output side ends the request; for a body shorter than its
			// Content-Length, the server sees end of stream early.
			socket.shutdownOutput();
			// Reads until the server closes the connection and returns the raw status line,
			// headers and body.
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void putStoresTheFileThatGetPropfindAndDeleteThenSee() throws Exception {
		assertEquals(200, send("PUT", base + "/a.txt", "editor", "hello dav").statusCode());
		// The PUT publishes an event whose properties give the operation, the href and the content
		// as MSG.
		VariableContainer event = demo.publishers.get("webdav").getPublishedEvents().get(0).getEventProperties();
		assertEquals("PUT", event.getVariable("OPERATION"));
		assertTrue(((String) event.getVariable("HREF")).endsWith("/a.txt"));
		assertNotNull(event.getVariable("MSG"));

		assertEquals("hello dav", send("GET", base + "/a.txt", "editor", null).body());
		HttpResponse<String> listing = send("GET", base + "/", "editor", null);
		// The HTML listing of the root links both the new file and the archive directory.
		assertTrue(listing.body().startsWith("<HTML>") && listing.body().contains("/a.txt\">a.txt")
				&& listing.body().contains("/archive\">archive"), listing.body());

		// Depth 1 asks for the root and its direct children, which here are a.txt and the archive
		// collection.
		HttpResponse<String> propfind = send("PROPFIND", base + "/", "editor", ALLPROP, "Depth", "1");
		assertEquals(207, propfind.statusCode());
		assertTrue(propfind.body().contains("/a.txt</D:href>") && propfind.body().contains("<D:collection/>"), propfind.body());
		assertTrue(raw("PROPFIND", "/a.txt", "Content-Length: 0", "").startsWith("HTTP/1.1 207")); // a client that sends no User-Agent
		// each property of a standard PROPPATCH body is refused, its status after its prop element
		String patch = "<D:propertyupdate xmlns:D=\"DAV:\" xmlns:Z=\"urn:z\"><D:set><D:prop><Z:author>Al</Z:author></D:prop></D:set>"
				+ "<D:remove><D:prop><Z:note/></D:prop></D:remove></D:propertyupdate>";
		// The patch sets author and removes note, two properties in different namespaces.
		String refused = send("PROPPATCH", base + "/a.txt", "editor", patch).body();
		assertTrue(refused.contains("<author xmlns=\"urn:z\"/></D:prop><D:status>HTTP/1.1 403 Forbidden</D:status>")
				&& refused.contains("<note xmlns=\"urn:z\"/></D:prop><D:status>"), refused);

		HttpResponse<String> delete = send("DELETE", base + "/a.txt", "editor", null);
		// DELETE answers a 207 multistatus whose single response carries the 200.
		assertEquals(207, delete.statusCode());
		assertTrue(delete.body().contains("HTTP/1.1 200 OK"), delete.body());
		assertFalse(send("PROPFIND", base + "/", "editor", ALLPROP, "Depth", "1").body().contains("a.txt"));
	}

	@Test
	void anOverwriteReplacesTheFileOnlyWhenTheNewContentArrives() throws Exception {
		send("PUT", base + "/o.txt", "editor", "old");
		// the client goes away after 3 of the 100 bytes it announced
		raw("PUT", "/o.txt", "Content-Length: 100", "new");
		// The broken upload must leave the old content in place.
		assertEquals("old", send("GET", base + "/o.txt", "editor", null).body());
		// a good overwrite replaces it, and the process is sent the new content
		assertEquals(200, send("PUT", base + "/o.txt", "editor", "new").statusCode());
		List<FiredEvent> events = demo.publishers.get("webdav").getPublishedEvents();
		// The last published event belongs to the good overwrite, and its MSG holds "new".
		assertEquals("new", ExampleHost.toText((Message) events.get(events.size() - 1).getEventProperties().getVariable("MSG")));
		assertEquals("new", send("GET", base + "/o.txt", "editor", null).body());
	}

	@Test
	void aNameIsSavedOnceIntoTheEmptyDirectory() throws Exception {
		MessageStore store = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		BinaryMessageBuilder builder = store.getMessageBuilder(new QName("urn:emds", "binary"), null, BinaryMessageBuilder.class, false);
		builder.loadBinaryMessage("text/plain", new ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8)));
		Message message = builder.getMessage();
		// The save target is named by the scenario ID and the channel name.
		QName list = new QName(DemoScenario.ID, "webdav");
		WebDavUtil.save(list, message, "e.txt", null, "");
		// A second save under the same name into the same directory is refused.
		assertThrows(TechnicalException.class, () -> WebDavUtil.save(list, message, "e.txt", null, ""));
	}

	@Test
	void aCopiedChannelKeepsItsBasePath() throws Exception {
		WebDAVConfig config = demo.scenario.findByName(WebDAVConfig.class, "webdav");
		config.setBasePathSetting(URISettings.COLLECTIONNAME);
		WebDAVConfig copy = demo.scenario.createChannel(WebDAVConfig.class, "copy");
		config.copyState(demo.scenario, copy);
		// The copy is named "copy" but gets "/webdav", so the base path comes over from the source
		// and is not derived from the copy's own name.
		assertEquals("/webdav", copy.getBasePath());
	}

	/** The values the formatter gives the date in times calls. */
	private static Set<String> msDates(PropertyFromatter formatter, String date, int times) {
		Set<String> values = new HashSet<>();
		// Records every value that formatProperty passes on to createSimpleElement.
		MultiStatusResponse response = new MultiStatusResponse() {
			@Override
			public Element createSimpleElement(String name, String value) {
				values.add(value);
				return super.createSimpleElement(name, value);
			}
		};
		for (int i = 0; i < times; i++) {
			formatter.formatProperty(response, "getlastmodified", date);
		}
		return values;
	}

	@Test
	void msDatesStayRightUnderConcurrentRequests() throws Exception {
		// A formatter chosen for the getlastmodified property and a Microsoft mini-redirector user
		// agent.
		PropertyFromatter formatter = FormatterFactory.getFormatter("getlastmodified", "Microsoft-WebDAV-MiniRedir/10.0");
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Set<String>>> results = new ArrayList<>();
		// Four tasks format four different dates 5000 times each, at the same time on four
		// threads.
		for (int day = 11; day <= 14; day++) {
			String date = "2024-06-" + day + "T10:20:30Z";
			results.add(pool.submit(() -> msDates(formatter, date, 5000)));
		}
		for (int day = 11; day <= 14; day++) {
			// The expected set is what a single call gives for that date; a task that ever
			// produced another day's value or a second form gets a bigger set and fails.
			assertEquals(msDates(formatter, "2024-06-" + day + "T10:20:30Z", 1), results.get(day - 11).get());
		}
		pool.shutdown();
	}

	@Test
	void rightsAndRolesOfTheDirectoriesAreEnforced() throws Exception {
		// reader lacks the root's role, the archive gives read and create but neither update nor delete
		assertEquals(403, send("PUT", base + "/r.txt", "reader", "x").statusCode());
		// The archive allows a reader to create a new file.
		assertEquals(200, send("PUT", base + "/archive/r.txt", "reader", "x").statusCode());
		// Writing over the existing file is an update, which the archive does not grant.
		assertEquals(403, send("PUT", base + "/archive/r.txt", "reader", "y").statusCode());
		// Even the editor may not delete in the archive.
		assertEquals(403, send("DELETE", base + "/archive/r.txt", "editor", null).statusCode());
		assertEquals("x", send("GET", base + "/archive/r.txt", "reader", null).body());
		// only HEAD and OPTIONS go without credentials
		assertEquals(401, send("GET", base + "/", null, null).statusCode());
		// HEAD needs no credentials and answers 200 for the existing file.
		assertEquals(200, send("HEAD", base + "/archive/r.txt", null, null).statusCode());
		assertTrue(send("OPTIONS", base + "/", null, null).headers().firstValue("Allow").get().contains("PROPFIND"));
	}

	@Test
	void masterServesTheScenariosChannelsUntilTheyStop() throws Exception {
		// The first context path of the scenario's WebDAV master in the servlet engine.
		String master = DemoScenario.servletEngine().getContextPath(demo.webdavMaster)[0];
		// The editor is forbidden at the master's root, while admin can browse it.
		assertEquals(403, send("GET", master + "/", "editor", null).statusCode());
		assertTrue(send("GET", master + "/Demo/", "admin", null).body().contains("HREF=\"/WEBDAV/Demo/webdav\""));
		assertTrue(send("GET", master + "/Demo/webdav/", "admin", null).body().contains("/WEBDAV/Demo/webdav/archive"));
		// the channel's root folder holds the same files on both sides
		assertEquals(200, send("PUT", base + "/n.txt", "editor", "root file").statusCode());
		assertTrue(send("GET", master + "/Demo/webdav/", "admin", null).body().contains("/WEBDAV/Demo/webdav/n.txt"));
		assertEquals("root file", send("GET", master + "/Demo/webdav/n.txt", "admin", null).body());
		// A file written through the master must show up in the channel's own listing.
		assertEquals(200, send("PUT", master + "/Demo/webdav/m.txt", "admin", "from master").statusCode());
		assertTrue(send("GET", base + "/", "editor", null).body().contains("/m.txt\">m.txt"));
		// After the scenario stops, the master root no longer lists its Demo folder.
		demo.stop();
		assertFalse(send("GET", master + "/", "admin", null).body().contains("/WEBDAV/Demo"));
	}
}
