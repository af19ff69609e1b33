/*
 * Runs one demo scenario for the whole class. It holds an Orchestra data-object channel reached
 * over HTTP, an inter-link inbound channel, and an inter-link out channel pointed at that inbound
 * channel's URL. Data-object tests encode a map with DataEncoding and POST it as
 * APPLICATION/ORCHESTRA. They decode the answer with DataDecoding and compare it with the event
 * the channel published. Inter-link tests call serveMethod inside a runtime context; other tests
 * round-trip variables through MarshallingService and UnMarshalling, and copy an out config. The
 * error and timeout test changes the shared publisher's answer and the inbound timeout, and puts
 * both back in finally because the other tests use them too.
 */
package emds.epi.impl.adapter.orcinterlink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.impl.adapter.orcdata.MessageStreamHandler;
import emds.epi.impl.adapter.orcdata.MessageStreamWriter;
import emds.epi.impl.adapter.orcdata.OrchestraDataObjectChannel;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.processengine.SimpleEventPublisher;
import emds.example.DemoScenario;
import emds.orchestra.marshall.DataDecoding;
import emds.orchestra.marshall.DataEncoding;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The data-object channel over HTTP, and inter-link out against inter-link in.
 */
class OrcChannelsTest {

	private static DemoScenario demo;
	private static String dataObjectUrl;
	private static OrcInterLinkInboundConfig interlinkIn;
	private static OutboundChannel interlinkOut;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("epi.http.port", "0");
		demo = new DemoScenario();
		// The data-object channel is reached only through its first URL.
		dataObjectUrl = DemoScenario.urls(demo.run(new OrchestraDataObjectChannel(), demo.dataObject("data-object", true))).get(0);
		interlinkIn = demo.interlinkIn("interlink-in");
		String interlinkUrl = DemoScenario.urls(demo.run(new OrcInterLinkInboundChannelInstance(), interlinkIn)).get(0);
		// The out channel targets the inbound channel's URL, so every inter-link call makes a full
		// round trip inside this scenario.
		interlinkOut = demo.outbound("orcinterlink-out", interlinkUrl);
	}

	@AfterAll
	static void stop() throws Exception {
		demo.stop();
	}

	private static Message xml(String text) throws Exception {
		// Reads the text as a text/xml message, in the form the channels pass as a document value.
		return (Message) new MessageStreamHandler().readObjectFromStream("text/xml", new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static String text(Object message) throws Exception {
		return new String(((StreamRepresentation) ((Message) message).getContent(StreamRepresentation.class)).getStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static HttpResponse<byte[]> postEncoded(Map<String, Object> data) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// finish() must run after writeObjects and before toByteArray, so the encoded body is
		// complete.
		DataEncoding encoder = new DataEncoding(body, new MessageStreamWriter());
		encoder.writeObjects(data);
		encoder.finish();
		HttpRequest request = HttpRequest.newBuilder(URI.create(dataObjectUrl)).header("Content-Type", "APPLICATION/ORCHESTRA")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
	}

	@Test
	void dataObjectSetsTheDeclaredInputsAndAnswersTheEncodedOutputs() throws Exception {
		// Sends five values: name, count and doc are expected back as outputs, note only in the
		// published event, and extra nowhere.
		Map<String, Object> request = new HashMap<>(Map.of("name", "bob", "count", 3, "doc", xml("<data><x>1</x></data>"), "note", "in only", "extra", "undeclared"));
		HttpResponse<byte[]> response = postEncoded(request);
		assertEquals(200, response.statusCode());
		assertEquals("APPLICATION/ORCHESTRA", response.headers().firstValue("Content-Type").get());

		// Only name, count and doc come back; note and extra are absent from the answer.
		Map<String, Object> answer = new DataDecoding(new ByteArrayInputStream(response.body()), new MessageStreamHandler()).readObjects();
		assertEquals(Set.of("name", "count", "doc"), answer.keySet());
		assertEquals(3, answer.get("count"));
		assertTrue(text(answer.get("doc")).endsWith("<data><x>1</x></data>"));
		// The first event published for the data-object channel holds the inputs the channel set.
		Map<String, Object> received = demo.publishers.get("data-object").getPublishedEvents().get(0).getEventProperties().getProperties();
		assertEquals("in only", received.get("note"));
		assertFalse(received.containsKey("extra"));
	}

	@Test
	void dataObjectRefusesAWrongTypeAndAMissingRequiredParameter() throws Exception {
		// count is sent as the String "3", so the channel fails to read it and answers 500 with
		// "Failed to read data".
		HttpResponse<byte[]> wrongType = postEncoded(Map.of("name", "bob", "count", "3"));
		assertEquals(500, wrongType.statusCode());
		assertTrue(new String(wrongType.body(), StandardCharsets.ISO_8859_1).contains("Failed to read data"));
		// A request without name fails with 500 as well.
		assertEquals(500, postEncoded(Map.of("count", 3)).statusCode());
	}

	@Test
	void interlinkOutGetsTheOutputsAndARepeatedIdentifierIsAlreadyExecuted() throws Exception {
		Map<String, Object> call = Map.of("name", "alice", "note", "hi", "MSG", xml("<data>m</data>"));
		// Both calls run in this one context; it is closed in finally even when an assertion
		// fails.
		RuntimeContextHandle context = RuntimeContext.createContext(false);
		try {
			Map<String, Object> result = interlinkOut.serveMethod(new HashMap<>(call), false);
			assertEquals("alice", result.get("name"));
			assertEquals("hi", result.get("note"));
			assertTrue(text(result.get("MSG")).endsWith("<data>m</data>"));
			assertEquals(Boolean.FALSE, result.get("ALREADY_EXECUTED"));

			// a retry in the same context sends the same OrcTransactionIdentifier
			Map<String, Object> again = interlinkOut.serveMethod(new HashMap<>(call), false);
			// The repeated call answers only ALREADY_EXECUTED=true and no outputs.
			assertEquals(Map.of("ALREADY_EXECUTED", Boolean.TRUE), again);
		} finally {
			context.close();
		}
	}

	private static Map<String, Object> marshalledAndRead(Map<String, Object> vars) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Marshals into memory and unmarshals into a new map, so the test compares what survives
		// the round trip.
		MarshallingService.marshall(out, vars);
		Map<String, Object> read = new HashMap<>();
		UnMarshalling.unMarshall(new ByteArrayInputStream(out.toByteArray()), read);
		return read;
	}

	@Test
	void interlinkReadsTheVariableTypesAndRefusesOtherClasses() throws Exception {
		DatatypeFactory types = DatatypeFactory.newInstance();
		// One value of each type the test expects to round-trip: int, long, boolean, float,
		// double, String, XML date-time and a negative XML duration.
		Map<String, Object> vars = new HashMap<>(Map.of("count", 3, "big", 4L, "ok", true, "rate", 1.5f, "sum", 2.5d, "text", "t",
				"at", types.newXMLGregorianCalendar("2024-01-02T03:04:05.123+02:00"), "wait", types.newDuration("-P1DT2H3.5S")));
		assertEquals(vars, marshalledAndRead(vars));
		// A list is not among those types, and reading it back fails with IOException.
		assertThrows(IOException.class, () -> marshalledAndRead(Map.of("list", new ArrayList<>(List.of("a")))));
	}

	@Test
	void interlinkOutCopyKeepsTimeoutEndpointModeAndParameters() throws Exception {
		OrcInterlinkOutboundConfig source = demo.interlinkOut("copy-source", null);
		source.setDynamicEndpoint(true);
		OrcInterlinkOutboundConfig copy = new OrcInterlinkOutboundConfig(DemoScenario.ID, 999);
		// The copy starts from a new config with ID 999 and no scenario is passed, so every
		// asserted value comes from copyState.
		source.copyState(null, copy);
		assertEquals(new Duration(60, TimeUnit.SECOND), copy.getReadTimeout());
		assertTrue(copy.isDynamicEndpoint() && copy.isSynchronous());
		assertEquals(3, copy.getParameters().size());
		assertEquals("name", copy.getParameters().get(0).getName());
	}

	@Test
	void interlinkProcessErrorAndTimeoutBecomeExceptions() throws Exception {
		SimpleEventPublisher process = demo.publishers.get("interlink-in");
		try {
			// An ERROR answer with code E42 reaches the caller as an EpiBaseException with the
			// code and text in a fixed message.
			process.setAnswer(ProcessSignalType.ERROR, new ErrorObject("E42", "order rejected"));
			EpiBaseException error = assertThrows(EpiBaseException.class, () -> interlinkOut.serveMethod(new HashMap<>(Map.of("name", "x")), false));
			assertEquals("The server signaled an error. Code:[E42], Message: [order rejected]", error.getMessage());

			process.setAnswer(null, null);
			// With no answer set and a 300 ms synchronous timeout on the inbound side, the call
			// ends in the timeout exception.
			interlinkIn.setSynchronousTimeout(new Duration(300, TimeUnit.MILLISECOND));
			EpiBaseException timeout = assertThrows(EpiBaseException.class, () -> interlinkOut.serveMethod(new HashMap<>(Map.of("name", "x")), false));
			assertEquals("A timeout occured during the execution.", timeout.getMessage());
		} finally {
			// Sets the success answer and a 30 s timeout again for the other tests, which share
			// this publisher and inbound config.
			process.setAnswer(ProcessSignalType.SUCESS, null);
			interlinkIn.setSynchronousTimeout(new Duration(30, TimeUnit.SECOND));
		}
	}
}
