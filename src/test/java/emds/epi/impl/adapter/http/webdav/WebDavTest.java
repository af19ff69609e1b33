package emds.epi.impl.adapter.http.webdav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.server.processengine.VariableContainer;
import emds.example.DemoScenario;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The WebDAV channel and the WebDAV master, run by the example host and reached over HTTP.
 */
class WebDavTest {

	private static final String ALLPROP = "<D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";

	private DemoScenario demo;
	private String base;

	@BeforeEach
	void start() throws Exception {
		System.setProperty("epi.http.port", "0");
		demo = new DemoScenario();
		base = DemoScenario.urls(demo.startWebdav("webdav")).get(0);
	}

	@AfterEach
	void stop() throws Exception {
		demo.stop();
	}

	/** A request as user (password = user name; null: no credentials) with an optional body and headers. */
	private static HttpResponse<String> send(String method, String url, String user, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (user != null) {
			String pair = user + ":" + user;
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		}
		if (headers.length > 0) {
			request.headers(headers);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void putStoresTheFileThatGetPropfindAndDeleteThenSee() throws Exception {
		assertEquals(200, send("PUT", base + "/a.txt", "editor", "hello dav").statusCode());
		VariableContainer event = demo.publishers.get("webdav").getPublishedEvents().get(0).getEventProperties();
		assertEquals("PUT", event.getVariable("OPERATION"));
		assertTrue(((String) event.getVariable("HREF")).endsWith("/a.txt"));
		assertNotNull(event.getVariable("MSG"));

		assertEquals("hello dav", send("GET", base + "/a.txt", "editor", null).body());
		HttpResponse<String> listing = send("GET", base + "/", "editor", null);
		assertTrue(listing.body().startsWith("<HTML>") && listing.body().contains("/a.txt\">a.txt")
				&& listing.body().contains("/archive\">archive"), listing.body());

		HttpResponse<String> propfind = send("PROPFIND", base + "/", "editor", ALLPROP, "Depth", "1");
		assertEquals(207, propfind.statusCode());
		assertTrue(propfind.body().contains("/a.txt</D:href>") && propfind.body().contains("<D:collection/>"), propfind.body());

		HttpResponse<String> delete = send("DELETE", base + "/a.txt", "editor", null);
		assertEquals(207, delete.statusCode());
		assertTrue(delete.body().contains("HTTP/1.1 200 OK"), delete.body());
		assertFalse(send("PROPFIND", base + "/", "editor", ALLPROP, "Depth", "1").body().contains("a.txt"));
	}

	@Test
	void rightsAndRolesOfTheDirectoriesAreEnforced() throws Exception {
		// reader lacks the root's role, the archive gives read and create but neither update nor delete
		assertEquals(403, send("PUT", base + "/r.txt", "reader", "x").statusCode());
		assertEquals(200, send("PUT", base + "/archive/r.txt", "reader", "x").statusCode());
		assertEquals(403, send("PUT", base + "/archive/r.txt", "reader", "y").statusCode());
		assertEquals(403, send("DELETE", base + "/archive/r.txt", "editor", null).statusCode());
		assertEquals("x", send("GET", base + "/archive/r.txt", "reader", null).body());
		// only HEAD and OPTIONS go without credentials
		assertEquals(401, send("GET", base + "/", null, null).statusCode());
		assertEquals(200, send("HEAD", base + "/archive/r.txt", null, null).statusCode());
		assertTrue(send("OPTIONS", base + "/", null, null).headers().firstValue("Allow").get().contains("PROPFIND"));
	}

	@Test
	void masterServesTheScenariosChannelsUntilTheyStop() throws Exception {
		String master = DemoScenario.servletEngine().getContextPath(demo.webdavMaster)[0];
		assertEquals(403, send("GET", master + "/", "editor", null).statusCode());
		assertTrue(send("GET", master + "/Demo/", "admin", null).body().contains("HREF=\"/WEBDAV/Demo/webdav\""));
		assertTrue(send("GET", master + "/Demo/webdav/", "admin", null).body().contains("/WEBDAV/Demo/webdav/archive"));
		// the channel's root folder holds the same files on both sides
		assertEquals(200, send("PUT", base + "/n.txt", "editor", "root file").statusCode());
		assertTrue(send("GET", master + "/Demo/webdav/", "admin", null).body().contains("/WEBDAV/Demo/webdav/n.txt"));
		assertEquals("root file", send("GET", master + "/Demo/webdav/n.txt", "admin", null).body());
		assertEquals(200, send("PUT", master + "/Demo/webdav/m.txt", "admin", "from master").statusCode());
		assertTrue(send("GET", base + "/", "editor", null).body().contains("/m.txt\">m.txt"));
		demo.stop();
		assertFalse(send("GET", master + "/", "admin", null).body().contains("/WEBDAV/Demo"));
	}
}
