/*
 * Runs a SOAP inbound channel over HTTP on one shared DemoScenario. It is exercised with
 * hand-built envelopes and multipart bodies, through its WSDL query, and through the SOAP outbound
 * channel placed behind a recording relay. The started channel's URL is kept in url for all tests.
 * xml builds a Message from text through the MessageStore, and text reads a message back as UTF-8.
 * The test that changes the soap-in publisher's answer restores SUCESS in its finally block,
 * because the other tests share that publisher.
 */
package emds.epi.impl.adapter.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.adapter.http.inbound.HttpAdapterPostSOAP;
import emds.epi.impl.util.XMLHelper;
import emds.example.DemoScenario;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SOAP in channel run by the example host, and the SOAP out channel calling it.
 */
class SoapChannelsTest {

	/**
	 * Payload in its own namespace; its QName, urn:demo:soap order, is also the message type that
	 * xml builds.
	 */
	private static final String ORDER = "<o:order xmlns:o=\"urn:demo:soap\"><o:id>42</o:id></o:order>";

	private static DemoScenario demo;
	private static String url;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("epi.http.port", "0");
		demo = new DemoScenario();
		// The first URL the running SOAP in instance listens on; every request in this class goes
		// to it or to a query on it.
		url = DemoScenario.urls(demo.run(new HttpAdapterPostSOAP(), demo.soapIn("soap-in"))).get(0);
	}

	@AfterAll
	static void stop() throws Exception {
		demo.stop();
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> post(String contentType, String body) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	/**
	 * Builds a SOAP 1.1 envelope with the given raw header XML and ORDER as the body.
	 */
	private static String envelope(String header) {
		return "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Header>" + header
				+ "</e:Header><e:Body>" + ORDER + "</e:Body></e:Envelope>";
	}

	@Test
	void soapInAnswersTheEnvelopeAndAttachments() throws Exception {
		HttpResponse<String> plain = post("text/xml", envelope(""));
		assertEquals(200, plain.statusCode());
		// Matching on Body> instead of a prefixed tag accepts whatever envelope prefix the answer
		// uses.
		assertTrue(plain.body().contains("Body>" + ORDER + "</"), plain.body());

		// A multipart/related request with boundary B: the envelope part comes first, then a text
		// attachment with Content-ID a1.
		String multipart = "--B\r\nContent-Type: text/xml\r\n\r\n" + envelope("")
				+ "\r\n--B\r\nContent-Type: text/plain\r\nContent-ID: <a1>\r\n\r\nhello attachment\r\n--B--\r\n";
		HttpResponse<String> related = post("multipart/related; type=\"text/xml\"; boundary=B", multipart);
		assertEquals(200, related.statusCode());
		// With an attachment in the request, the answer must also be multipart/related and carry
		// both the order and the attachment text.
		assertTrue(related.headers().firstValue("Content-Type").get().startsWith("multipart/related"));
		assertTrue(related.body().contains(ORDER) && related.body().contains("hello attachment"), related.body());
		List<FiredEvent> events = demo.publishers.get("soap-in").getPublishedEvents();
		// The last published event holds the envelope body as MSG and the attachments as a list of
		// one.
		Map<String, Object> event = events.get(events.size() - 1).getEventProperties().getProperties();
		assertTrue(text((Message) event.get("MSG")).contains("<o:id>42</o:id>"));
		assertEquals(1, ((MessageList) event.get("ATTACHMENTS")).size());
	}

	@Test
	void soapInPublishesItsWsdl() throws Exception {
		// ?wsdl returns the service description; its address must be the channel URL, and it
		// imports the schema through ?wsdl=_import_1.
		String wsdl = send(HttpRequest.newBuilder(URI.create(url + "?wsdl"))).body();
		assertTrue(wsdl.contains("<wsdl:service name=\"soap-in\">"), wsdl);
		assertTrue(wsdl.contains("<soap:address location=\"" + url + "\"/>"), wsdl);
		assertTrue(wsdl.contains("<wsdl:import location=\"?wsdl=_import_1\" namespace=\"urn:demo:soap\"/>"), wsdl);
		assertTrue(send(HttpRequest.newBuilder(URI.create(url + "?wsdl=_import_1"))).body()
				.contains("<xsd:element name=\"order\">"));

		// Any other query parameter is refused with status 500 and a message naming wsdl as the
		// only allowed one.
		HttpResponse<String> refused = send(HttpRequest.newBuilder(URI.create(url + "?x=1")));
		assertEquals(500, refused.statusCode());
		assertTrue(refused.body().contains("Only the request parameter wsdl is allowed"), refused.body());
	}

	@Test
	void soapOutCallsSoapInWithUsernameTokenAndReadsFaults() throws Exception {
		// a relay in front of the SOAP in channel keeps the request as it went over the wire
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// Port 0 lets the system pick a free port; the outbound channel is pointed at this relay,
		// not at url.
		HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay.createContext("/", exchange -> {
			// The body is copied to wire before forwarding, so the test can inspect exactly the
			// bytes the outbound channel sent.
			byte[] body = exchange.getRequestBody().readAllBytes();
			wire.write(body);
			try {
				HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
						.header("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"))
						.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
				// The inbound answer's Content-Type (text/xml when absent), status and body are
				// passed back to the outbound channel.
				exchange.getResponseHeaders().add("Content-Type", answer.headers().firstValue("Content-Type").orElse("text/xml"));
				exchange.sendResponseHeaders(answer.statusCode(), answer.body().length);
				exchange.getResponseBody().write(answer.body());
			} catch (InterruptedException e) {
				// HttpHandler.handle may only throw IOException, so the interrupt is wrapped.
				throw new IOException(e);
			}
			exchange.close();
		});
		relay.start();
		OutboundChannel out = demo.outbound("soap-out", "http://127.0.0.1:" + relay.getAddress().getPort() + "/");
		try {
			Map<String, Object> call = new HashMap<>();
			call.put("MSG", xml(ORDER));
			Map<String, Object> result = out.serveMethod(call, false);
			assertTrue(text((Message) result.get("MSG")).contains("<o:id>42</o:id>"));
			String request = wire.toString("UTF-8");
			// The raw request must carry a WS-Security username token for demo and a WS-Addressing
			// MessageID.
			assertTrue(request.contains("<wsse:Username>demo</wsse:Username>"), request);
			assertTrue(request.contains("<wsa:MessageID>"), request);

			// a process ERROR: SOAP in answers 500 with a SOAP fault
			demo.publishers.get("soap-in").setAnswer(ProcessSignalType.ERROR, new ErrorObject("E42", "order refused"));
			HttpResponse<String> fault = post("text/xml", envelope(""));
			assertEquals(500, fault.statusCode());
			assertTrue(fault.body().contains("faultstring>") && fault.body().contains("order refused"), fault.body());
			// SOAP out reads a fault (status 500) into MSG; any other error status fails the call
			call.put("MSG", xml(ORDER));
			// A 500 carrying a SOAP fault comes back as the MSG result instead of an exception.
			String answer = text((Message) out.serveMethod(call, false).get("MSG"));
			assertTrue(answer.contains(":Fault") && answer.contains("order refused"), answer);
			// A fresh message is put into the reused call map before each call.
			call.put("MSG", xml(ORDER));
			// Replacing everything from /demo/ onward aims the channel at a path nothing serves;
			// the resulting 404 must surface as an exception naming the code.
			OutboundChannel nowhere = demo.outbound("soap-out", url.replaceFirst("/demo/.*", "/nowhere/"));
			EpiBaseException error = assertThrows(EpiBaseException.class, () -> nowhere.serveMethod(call, false));
			assertEquals("HTTP response code 404", error.getMessage());
		} finally {
			// Restores success and stops the channel and relay even when an assertion failed,
			// because the soap-in publisher is shared with the other tests.
			demo.publishers.get("soap-in").setAnswer(ProcessSignalType.SUCESS, null);
			out.stop();
			relay.stop(0);
		}
	}

	private static Message xml(String text) throws Exception {
		// Builds a DOM message typed as the order QName from the text; the builder is closed
		// whether or not parsing succeeds.
		MessageStore store = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		MessageDOMBuilder builder = store.getMessageBuilder(new QName("urn:demo:soap", "order"), new HashMap<>(),
				MessageDOMBuilder.class, false);
		try {
			builder.buildMessageContentFromDOMSource(XMLHelper.getDocumentBuilder()
					.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
			return builder.getMessage();
		} finally {
			builder.close();
		}
	}

	private static String text(Message message) throws Exception {
		// Reads the whole stream representation at once and decodes it as UTF-8.
		return new String(((StreamRepresentation) message.getContent(StreamRepresentation.class)).getStream().readAllBytes(),
				StandardCharsets.UTF_8);
	}
}
