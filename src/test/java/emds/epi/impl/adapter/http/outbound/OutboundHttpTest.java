/*
 * Checks the HTTP out channels against two kinds of receiver: the demo scenario's four HTTP
 * inbound channels, and a local test server. The demo and the server start once before all tests
 * and stop once after them, so every test shares them. The server's answer handler stores what it
 * received in the static fields seen and authorization, and tests read these right after a call.
 * Each test builds an outbound config, points it at a URL with at() or a dynamic endpoint, and
 * runs it through the demo. It calls serveMethod with key/value pairs through call(), then checks
 * the returned MSG, HTTP_STATUS or the recorded request.
 */
package emds.epi.impl.adapter.http.outbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.adapter.http.inbound.HttpAdapterGeneralPost;
import emds.epi.impl.adapter.http.inbound.HttpAdapterParameterPost;
import emds.epi.impl.adapter.http.inbound.HttpAdapterPostXML;
import emds.epi.impl.landscape.SimpleLandscapeDirectory;
import emds.epi.impl.security.SimpleSecurityService;
import emds.example.DemoScenario;
import emds.util.type.Parameter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HTTP general, POST and parameter out channels against the demo's inbound channels and local test servers. */
class OutboundHttpTest {

	/**
	 * Shared by every test: built in start(), which also runs the inbound channels, and stopped in
	 * stop().
	 */
	private static DemoScenario demo;
	private static HttpServer server;
	/** the last request the test server saw */
	private static String seen;
	/** the Authorization header of the last request the test server saw */
	private static String authorization;
	/**
	 * Fetched once when the class loads; the login and TLS tests add their password and
	 * certificate credentials to it.
	 */
	private static final SimpleSecurityService security = ServiceRegistry.getServiceInstance("SecurityService", SimpleSecurityService.class);

	@BeforeAll
	static void start() throws Exception {
		// Set before the DemoScenario is constructed, so it is already in place when the scenario
		// and its channels start.
		System.setProperty("epi.http.port", "0");
		demo = new DemoScenario();
		// Tests look these four inbound channels up by name through url(), for example
		// url("general-post").
		demo.run(new HttpAdapterGeneralPost(), demo.generalPost("general-post", true));
		demo.run(new HttpAdapterGeneralPost(), demo.generalPostAuth("general-post-auth"));
		demo.run(new HttpAdapterPostXML(), demo.postXml("post-xml"));
		demo.run(new HttpAdapterParameterPost(), demo.parameterPost("parameter-post"));
		// Port 0 lets the system pick a free port; local() reads the real one back from
		// getAddress(), and backlog 0 leaves the queue length at the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path goes to answer(), so the path alone decides the reply: /status/N or an echo.
		server.createContext("/", OutboundHttpTest::answer);
		server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		demo.stop();
		server.stop(0);
	}

	/** /status/N answers N with an XML body, any other path echoes (or answers an empty element). */
	private static void answer(HttpExchange ex) throws IOException {
		// The body is read completely before anything is sent, so it can be echoed back unchanged.
		byte[] body = ex.getRequestBody().readAllBytes();
		// Recorded as "METHOD URI X-Test-value", with "null" when the header is absent; a GET to
		// /p?name=Joe&note=a+b without the header gives "GET /p?name=Joe&note=a+b null".
		seen = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Test");
		authorization = ex.getRequestHeaders().getFirst("Authorization");
		String path = ex.getRequestURI().getPath();
		// substring(8) drops the 8 characters of "/status/", so /status/500 gives 500 and
		// /status/404 gives 404; a non-numeric tail throws NumberFormatException inside the
		// handler.
		int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
		// Any non-200 status answers the error document; a 200 echoes the body, or "<ok/>" when
		// the body is empty, as for a GET.
		byte[] out = status != 200 ? "<error>boom</error>".getBytes() : body.length > 0 ? body : "<ok/>".getBytes();
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		// Only a 401 carries a Basic challenge, so a client that logs in on challenge gets a
		// chance to resend with credentials.
		if (status == 401) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
		}
		// The exact length is known because the whole reply is already in out.
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static String url(String channel) {
		// The first of the URLs the running inbound instance reports.
		return DemoScenario.urls(demo.instances.get(channel)).get(0);
	}

	private static String local(String path) {
		// Uses the port the server actually bound.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Gives the config a landscape entry pointing at url. */
	private static <C extends HttpOutboundConfig> C at(C config, String url) throws Exception {
		// Adds a URLData entry named "url-" plus the config name, maps it to url in the landscape
		// directory, and sets it as the config's URL reference; the same config is returned so
		// calls can be chained.
		Reference<URLData> ref = demo.scenario.addEntry(URLData.class, "url-" + config.getName(), null);
		ServiceRegistry.getServiceInstance("LandscapeDirectory", SimpleLandscapeDirectory.class).addURL(ref, url);
		config.setUrlReference(ref);
		return config;
	}

	private static Map<String, Object> call(OutboundChannel channel, Object... props) throws Exception {
		Map<String, Object> call = new HashMap<>();
		// props alternate key and value; an odd count throws ArrayIndexOutOfBoundsException, and a
		// key that is not a String throws ClassCastException.
		for (int i = 0; i < props.length; i += 2) {
			call.put((String) props[i], props[i + 1]);
		}
		return channel.serveMethod(call, false);
	}

	private static Message msg(String xml) throws Exception {
		// Builds a binary message of type text/xml from the text, in the form the channels take as
		// MSG.
		BinaryMessageBuilder b = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class)
				.getMessageBuilder(new QName("urn:emds", "binary"), null, BinaryMessageBuilder.class, false);
		b.loadBinaryMessage("text/xml", new ByteArrayInputStream(xml.getBytes()));
		return b.getMessage();
	}

	/** Calls with MSG = the XML text, answers the MSG of the result as text. */
	private static String send(OutboundChannel channel, String xml) throws Exception {
		return text(call(channel, "MSG", msg(xml)).get("MSG"));
	}

	private static String text(Object message) throws Exception {
		// The try-with-resources closes the content stream after it is read.
		try (InputStream in = ((StreamRepresentation) ((Message) message).getContent(StreamRepresentation.class)).getStream()) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	void generalPostAndParameterOutReachTheInboundChannels() throws Exception {
		// endsWith is used, so only the tail of each answer has to match the document that was
		// sent.
		assertTrue(send(demo.outbound("general-out", url("general-post")), "<data><a>1</a></data>").endsWith("<data><a>1</a></data>"));
		assertTrue(send(demo.outbound("post-out", url("post-xml")), "<data><b>2</b></data>").endsWith("<data><b>2</b></data>"));
		// The parameter channel takes name and note straight from the call properties; the inbound
		// side returns them as form XML with the & escaped.
		Map<String, Object> form = call(demo.outbound("parameter-out", url("parameter-post")), "name", "Joe", "note", "a & b");
		assertTrue(text(form.get("MSG")).endsWith("<form><name>Joe</name><note>a &amp; b</note></form>"));
	}

	@Test
	void requestShapeAndDynamicEndpoint() throws Exception {
		HttpOutboundParameterConfig get = at(demo.parameterOut("parameter-get"), local("/p"));
		get.setMethod("GET");
		get.setResponseMessage(null); // no response type: MSG is an empty message
		// The space in "a b" arrives form-encoded as "+" in the query string, as the next
		// assertion shows.
		Message empty = (Message) call(demo.run(new HttpOutboundParameterInstance(), get), "name", "Joe", "note", "a b").get("MSG");
		assertEquals("GET /p?name=Joe&note=a+b null", seen);
		assertNull(empty.getContent(StreamRepresentation.class));

		HttpOutboundGeneralChannel dynamic = demo.generalOut("general-dynamic");
		dynamic.setDynamicEndpoint(true);
		// Declares the X-Test header; its value comes per call from the "HDR_X-Test" property, h1
		// here.
		dynamic.setHttpHeader(List.of(new Parameter("X-Test", null, null)));
		OutboundChannel general = demo.run(new HttpOutboundGeneralAdapterInstance(), dynamic);
		// This config has no landscape entry, so the request can reach /dyn only through the
		// ctrl_endpoint property.
		call(general, "ctrl_endpoint", local("/dyn"), "HDR_X-Test", "h1", "MSG", msg("<a/>"));
		assertEquals("POST /dyn h1", seen);
		// a copy keeps the dynamic endpoint
		PostOutboundChannel post = at(demo.postOut("post-dynamic"), local("/static"));
		post.setDynamicEndpoint(true);
		PostOutboundChannel copy = demo.postOut("post-dynamic-copy");
		// The copy gets no landscape entry of its own, so reaching /copy shows that the dynamic
		// flag was carried over.
		post.copyState(demo.scenario, copy);
		call(demo.run(new PostOutboundAdapterInstance(), copy), "ctrl_endpoint", local("/copy"), "MSG", msg("<a/>"));
		assertEquals("POST /copy null", seen);
	}

	@Test
	void messageBasedParameterOut() throws Exception {
		// the children of MSG are the parameters, there is no parameter list
		HttpOutboundParameterConfig byMessage = at(demo.parameterOut("parameter-msg"), url("parameter-post"));
		byMessage.setMessageBasedInterface(true);
		byMessage.setParameters(null);
		OutboundChannel out = demo.run(new HttpOutboundParameterInstance(), byMessage);
		// <r><name>Al</name></r> becomes the single form field name=Al.
		assertTrue(text(call(out, "MSG", msg("<r><name>Al</name></r>")).get("MSG")).endsWith("<form><name>Al</name></form>"));
		byMessage.setMethod("GET");
		byMessage.setResponseMessage(null);
		// at() registers a new landscape entry for /m, and reConfigure applies the GET method and
		// the new URL to the running channel.
		out.reConfigure(at(byMessage, local("/m")));
		call(out, "MSG", msg("<r><name>Al</name></r>"));
		assertEquals("GET /m?name=Al null", seen);
	}

	@Test
	void errorStatusIsHandledAsConfigured() throws Exception {
		// general out: 500 is a listed error code, its body becomes MSG; without error handling a status fails
		HttpOutboundGeneralChannel g500 = at(demo.generalOut("g-500"), local("/status/500"));
		OutboundChannel general = demo.run(new HttpOutboundGeneralAdapterInstance(), g500);
		// The status code comes back as the HTTP_STATUS call property next to MSG.
		Map<String, Object> r500 = call(general, "MSG", msg("<a/>"));
		assertEquals(500, r500.get("HTTP_STATUS"));
		assertEquals("<error>boom</error>", text(r500.get("MSG")));
		g500.setErrorCodes(""); // reconfigured without 500 in the list: no MSG
		general.reConfigure(g500);
		assertNull(call(general, "MSG", msg("<a/>")).get("MSG"));
		HttpOutboundGeneralChannel strict = at(demo.generalOut("g-404"), local("/status/404"));
		// With error handling switched off, a 404 is turned into a TechnicalException whose
		// message contains the code.
		strict.setErrorEnabled(false);
		OutboundChannel strictOut = demo.run(new HttpOutboundGeneralAdapterInstance(), strict);
		assertTrue(assertThrows(TechnicalException.class, () -> send(strictOut, "<a/>")).getMessage().contains("404"));
		// POST out: a 500 body is read with the error de-serializer
		assertTrue(send(demo.run(new PostOutboundAdapterInstance(), at(demo.postOut("p-500"), local("/status/500"))), "<a/>")
				.endsWith("<error>boom</error>"));
	}

	/** A POST out channel to url logging in with the credential (not preemptive: the 401 challenge is answered). */
	private static OutboundChannel login(String url, String name, String password) throws Exception {
		// The credential is named within DemoScenario.ID; it holds user "demo" with the given
		// password.
		NamedReference<Credential> credential = new NamedReference<>(DemoScenario.ID, name);
		security.addPasswordCredential(credential, "demo", password);
		PostOutboundChannel config = at(demo.postOut("post-" + name), url);
		config.setAuthMode(HttpOutboundConfig.HttpAuth.AUTH_PWD);
		config.setUserCredentials(credential);
		return demo.run(new PostOutboundAdapterInstance(), config);
	}

	@Test
	void passwordLoginPreemptiveOrOnChallenge() throws Exception {
		// the JDK caches a login that worked, so the wrong one goes first
		OutboundChannel wrong = login(url("general-post-auth"), "bad", "wrong");
		// A wrong password still gets a 401 after the challenge, and the call fails with that
		// code.
		assertTrue(assertThrows(TechnicalException.class, () -> send(wrong, "<a/>")).getMessage().contains("401"));
		assertTrue(send(login(url("general-post-auth"), "good", "demo"), "<data><c/></data>").endsWith("<c/></data>"));
		// Puts demo:demo into the URL's user-info part, so the credentials come from the URL and
		// not from a stored credential.
		OutboundChannel preemptive = demo.outbound("general-out", url("general-post-auth").replace("//", "//demo:demo@"));
		assertTrue(send(preemptive, "<data><d/></data>").endsWith("<d/></data>"));
	}

	@Test
	void passwordLoginStaysWithItsCall() throws Exception {
		// on one thread: a POST out login, then a POST out without login is challenged by another server
		OutboundChannel login = demo.outbound("post-out", url("general-post-auth").replace("//", "//demo:demo@"));
		assertTrue(send(login, "<data><e/></data>").endsWith("<e/></data>"));
		// /status/401 on the local server answers 401 with a challenge to every request.
		OutboundChannel anonymous = demo.outbound("post-out", local("/status/401"));
		assertTrue(assertThrows(TechnicalException.class, () -> send(anonymous, "<a/>")).getMessage().contains("401"));
		// authorization holds the header of the last request the local server saw; null means the
		// demo login from the earlier call was not sent along.
		assertNull(authorization);
	}

	@Test
	void httpsWithClientCertificateAndChecks(@TempDir Path dir) throws Exception {
		KeyStore keys = newKey(dir, "server", "ip:127.0.0.1"), client = newKey(dir, "client", "dns:client");
		keys.setCertificateEntry("client", client.getCertificate("client")); // the server trusts the client's certificate
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// keys now holds the server key pair plus the client certificate, so this store serves
		// both as the server's key and as its trust.
		kmf.init(keys, PW);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trusting the entries of the same store lets the server accept the client's self-signed
		// certificate.
		tmf.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// A null SecureRandom makes the context use the default source.
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters p = ssl.getDefaultSSLParameters();
				// Needing client auth makes the handshake fail for any client that presents no
				// accepted certificate.
				p.setNeedClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		https.createContext("/", OutboundHttpTest::answer);
		https.start();
		try {
			NamedReference<Credential> key = new NamedReference<>(DemoScenario.ID, "client-key");
			NamedReference<Credential> trusted = new NamedReference<>(DemoScenario.ID, "server-cert");
			// The client's private-key entry, unlocked with PW, becomes the login credential; the
			// server's self-signed certificate becomes the trusted server, and later also the
			// trusted signer.
			security.addCertificateCredential(key, CredentialType.TECHNICAL_LOGIN, client.getEntry("client", new KeyStore.PasswordProtection(PW)));
			security.addCertificateCredential(trusted, CredentialType.TRUSTED_SERVER, keys.getCertificate("server"));
			PostOutboundChannel config = at(demo.postOut("post-tls"), "https://127.0.0.1:" + https.getAddress().getPort() + "/");
			config.setAuthMode(HttpOutboundConfig.HttpAuth.AUTH_CERTIFICATE);
			config.setUserCredentials(key);
			config.setTrustedServer(trusted);
			config.setCheckValidity(true);
			config.setCheckCertChain(true);
			config.setCheckTrustedSigner(true);
			config.setTrustedSigner(trusted);
			config.setCheckCiphers(true);
			// The negotiated cipher suite must match this regular expression; TLS 1.3 suites such
			// as TLS_AES_128_GCM_SHA256 do.
			config.setCiphers("TLS_AES_.*");
			OutboundChannel tls = demo.run(new PostOutboundAdapterInstance(), config);
			assertTrue(send(tls, "<data><tls/></data>").endsWith("<tls/></data>"));
			config.setCheckSignersAgainstTrustStore(true); // a certificate made for the run is not in the JVM trust store
			tls.reConfigure(config);
			assertThrows(TechnicalException.class, () -> send(tls, "<a/>"));
			config.setCheckSignersAgainstTrustStore(false); // and off again
			tls.reConfigure(config);
			assertTrue(send(tls, "<data><tls/></data>").endsWith("<tls/></data>"));
			// the server's certificate names 127.0.0.1, not localhost
			OutboundChannel otherHost = demo.run(new PostOutboundAdapterInstance(), at(config, "https://localhost:" + https.getAddress().getPort() + "/"));
			// Every other setting is unchanged, so only the host-name check can fail here.
			assertThrows(TechnicalException.class, () -> send(otherHost, "<a/>"));
		} finally {
			// Stops the HTTPS server even when an assertion fails.
			https.stop(0);
		}
	}

	/**
	 * Must equal the "secret" passed to keytool as -storepass, because the store and the key entry
	 * are both opened with it.
	 */
	private static final char[] PW = "secret".toCharArray();

	/** A key store with a key pair and its self-signed certificate (for the host san) under the name, made by keytool for this run. */
	private static KeyStore newKey(Path dir, String name, String san) throws Exception {
		Path file = dir.resolve(name + ".p12");
		// Runs keytool from the running JDK and asserts exit code 0; the EC key pair is valid for
		// 2 days and is stored as PKCS12 in the temp directory, and inheritIO shows keytool's
		// output in the test log.
		assertEquals(0, new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", name, "-keyalg", "EC", "-dname", "CN=" + name, "-ext", "san=" + san, "-validity", "2", "-storetype", "PKCS12",
				"-keystore", file.toString(), "-storepass", "secret").inheritIO().start().waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file)) {
			store.load(in, PW);
		}
		return store;
	}
}
