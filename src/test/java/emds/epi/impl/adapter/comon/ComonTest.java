/*
 * Runs HTTP inbound and outbound channels on one DemoScenario shared by all tests. Covers stream
 * step chains, a stopped channel releasing a waiting request, and the serializer factory refusing
 * types of the wrong direction. The scenario is built once before all tests and stopped after
 * them, so channels and publishers are shared between tests.
 */
package emds.epi.impl.adapter.comon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.AdapterInstance;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.http.inbound.HttpAdapterGeneralPost;
import emds.epi.impl.adapter.http.inbound.HttpAdapterGeneralPostConfig;
import emds.epi.impl.adapter.http.outbound.HttpOutboundGeneralChannel;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.example.DemoScenario;
import emds.example.ExampleHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shared runtime parts the channels rest on: stream chains, the process handler's waiters and
 * the serializer factory's type rules.
 */
class ComonTest {

	private static DemoScenario demo;

	@BeforeAll
	static void start() {
		// Set before the scenario is created, so the property is in place when its channels start.
		System.setProperty("epi.http.port", "0");
		demo = new DemoScenario();
	}

	@AfterAll
	static void stop() throws Exception {
		demo.stop();
	}

	@Test
	void streamStepsEncodeOutboundAndDecodeInboundInTheirOrder(@TempDir Path dir) throws Exception {
		HttpAdapterGeneralPostConfig in = demo.generalPost("zipped-in", true);
		// The inbound steps undo the outbound ones in reverse: the outbound side applies gzip then
		// base64, so the inbound side decodes base64 first, then gzip.
		in.setInboundStreamSteps(List.of(new StreamStepConfig("base64"), new StreamStepConfig("gzip")));
		AdapterInstance inbound = demo.run(new HttpAdapterGeneralPost(), in);

		OutboundChannel out = demo.outbound("general-out", DemoScenario.urls(inbound).get(0));
		HttpOutboundGeneralChannel outConfig = demo.scenario.findByName(HttpOutboundGeneralChannel.class, "general-out");
		outConfig.setRequestSteps(List.of(new StreamStepConfig("gzip"), new StreamStepConfig("base64")));
		// The config is changed after the outbound channel was created, so it is pushed into the
		// channel with reConfigure.
		out.reConfigure(outConfig);

		Path file = Files.writeString(dir.resolve("in.xml"), "<data><z>packed</z></data>");
		Map<String, Object> call = new HashMap<>();
		call.put("MSG", ExampleHost.readMessage(file));
		Map<String, Object> result = out.serveMethod(call, false);
		// The answer's MSG must end with the XML that was sent, showing the round trip through
		// both step chains.
		assertTrue(ExampleHost.toText((Message) result.get("MSG")).endsWith("<data><z>packed</z></data>"));
		out.stop();

		// A plain, unencoded body cannot pass the inbound base64 and gzip steps, so the inbound
		// channel answers 500.
		HttpRequest plain = HttpRequest.newBuilder(URI.create(DemoScenario.urls(inbound).get(0)))
				.POST(HttpRequest.BodyPublishers.ofString("<data/>")).build();
		assertEquals(500, HttpClient.newHttpClient().send(plain, HttpResponse.BodyHandlers.ofString()).statusCode());
	}

	@Test
	void stoppingAChannelReleasesAWaitingRequest() throws Exception {
		AdapterInstance channel = demo.run(new HttpAdapterGeneralPost(), demo.generalPost("never-answered", true));
		// With no answer set, the request waits; the loop below polls until the event is
		// published, which shows the request is waiting before stop is called.
		demo.publishers.get("never-answered").setAnswer(null, null);
		HttpRequest request = HttpRequest.newBuilder(URI.create(DemoScenario.urls(channel).get(0)))
				.POST(HttpRequest.BodyPublishers.ofString("<data/>")).build();
		CompletableFuture<HttpResponse<String>> response = HttpClient.newHttpClient().sendAsync(request,
				HttpResponse.BodyHandlers.ofString());
		while (demo.publishers.get("never-answered").getPublishedEvents().isEmpty()) {
			Thread.sleep(20);
		}
		channel.stop();
		// Stopping the channel must release the waiting request with a 500 within 10 seconds
		// instead of leaving it hanging.
		assertEquals(500, response.get(10, TimeUnit.SECONDS).statusCode());
	}

	@Test
	void factoryRefusesATypeOfTheOtherDirection() {
		MessageSerializerFactoryImpl factory = MessageSerializerFactoryImpl.getInstance();
		// in.xml is an inbound type and out.binary an outbound one; each factory method must throw
		// TechnicalException for a type of the other direction.
		assertThrows(TechnicalException.class, () -> factory.createMessageSerializer(DemoScenario.ID,
				OrchestraModelImpl.getInstance().newSerializer("in.xml")));
		assertThrows(TechnicalException.class, () -> factory.createMessageDeSerializer(DemoScenario.ID,
				OrchestraModelImpl.getInstance().newSerializer("out.binary")));
	}
}
