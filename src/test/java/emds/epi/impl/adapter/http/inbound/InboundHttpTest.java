/*
 * Posts requests over HTTP to inbound channels started on one shared DemoScenario and checks
 * status, headers, bodies, published events and state counters. Before all tests, the scenario's
 * inbound channels are started, plus an extra general POST channel using the binary serializers.
 * Instances and publishers are then looked up by channel name.
 * processErrorAndMissingAnswerGiveHttp500 changes publisher answers and timeouts, and sets them
 * back to SUCESS and 30 seconds at the end of each loop pass.
 */
package emds.epi.impl.adapter.http.inbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.server.communicationengine.AdapterInstance;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.example.DemoScenario;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HTTP general POST, POST XML and parameter inbound channels, run by the example host and reached over HTTP.
 */
class InboundHttpTest {

	private static DemoScenario demo;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("epi.http.port", "0");
		demo = new DemoScenario();
		demo.startInbound();
		HttpAdapterGeneralPostConfig binary = demo.generalPost("general-post-binary", true);
		// With binary serializers in both directions, the echo must keep the non-XML body and its
		// content type unchanged.
		binary.setInboundSerializer(OrchestraModelImpl.getInstance().newSerializer("in.binary"));
		binary.setOutboundSerializer(OrchestraModelImpl.getInstance().newSerializer("out.binary"));
		demo.run(new HttpAdapterGeneralPost(), binary);
	}

	@AfterAll
	static void stop() throws Exception {
		demo.stop();
	}

	private static HttpResponse<String> post(String channel, String contentType, String body) throws Exception {
		// Each channel is reached at the first URL of its running instance.
		String url = DemoScenario.urls(demo.instances.get(channel)).get(0);
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void generalPostEchoesXmlAndBinaryThroughItsSerializers() throws Exception {
		HttpResponse<String> xml = post("general-post", "text/xml", "<data><a>1</a></data>");
		assertEquals(200, xml.statusCode());
		assertTrue(xml.headers().firstValue("Content-Type").get().startsWith("text/xml"));
		// Only the end of the body is compared, since the serialized answer may begin with an XML
		// declaration.
		assertTrue(xml.body().endsWith("<data><a>1</a></data>"), xml.body());

		HttpResponse<String> binary = post("general-post-binary", "application/x-demo", "not xml at all");
		assertEquals(200, binary.statusCode());
		assertEquals("application/x-demo", binary.headers().firstValue("Content-Type").get());
		assertEquals("not xml at all", binary.body());
	}

	@Test
	void asynchronousChannelAnswersTheStandardResultAndPublishesTheEvent() throws Exception {
		HttpResponse<String> response = post("general-post-async", "text/xml", "<data/>");
		assertEquals(200, response.statusCode());
		// The asynchronous channel answers a fixed Data received. text without waiting for the
		// process, and exactly one event must be published.
		assertTrue(response.body().contains("Data received."));
		assertEquals(1, demo.publishers.get("general-post-async").getPublishedEvents().size());
	}

	@Test
	void postXmlAnswersTextXml() throws Exception {
		HttpResponse<String> response = post("post-xml", "text/xml", "<data><x>2</x></data>");
		assertEquals(200, response.statusCode());
		// The header is compared exactly here, unlike for general-post, so no charset parameter
		// may be appended.
		assertEquals("text/xml", response.headers().firstValue("Content-Type").get());
		assertTrue(response.body().endsWith("<data><x>2</x></data>"), response.body());
	}

	@Test
	void parameterPostTurnsFormFieldsAndFilesIntoTheRequestMessage() throws Exception {
		HttpResponse<String> form = post("parameter-post", "application/x-www-form-urlencoded", "name=Al&note=x%20y");
		assertEquals(200, form.statusCode());
		// Form fields become child elements of form, with URL decoding applied: x%20y becomes x y.
		assertTrue(form.body().endsWith("<form><name>Al</name><note>x y</note></form>"), form.body());

		String multipart = "--XX\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nBob\r\n"
				+ "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nhi\r\n--XX--\r\n";
		HttpResponse<String> upload = post("parameter-post", "multipart/form-data; boundary=XX", multipart);
		assertEquals(200, upload.statusCode());
		assertTrue(upload.body().contains("<name>Bob</name>"), upload.body());
		// The uploaded file keeps its name as an attribute and its content is base64-encoded: hi
		// becomes aGk=.
		assertTrue(upload.body().contains("fileName=\"a.txt\">aGk=</file>"), upload.body());
	}

	@Test
	void stateShowsCounters() throws Exception {
		AdapterInstance instance = demo.instances.get("post-xml");
		// The counter is read before and after one post, so the check holds no matter what other
		// tests posted earlier.
		long before = (Long) instance.getState().getDetail("Successfull requests");
		post("post-xml", "text/xml", "<data/>");
		assertEquals(1, instance.getState().getAdapterState());
		assertEquals(before + 1, instance.getState().getDetail("Successfull requests"));
	}

	@Test
	void processErrorAndMissingAnswerGiveHttp500() throws Exception {
		// The same two failures are checked on three channel kinds, each sent a form-encoded
		// content type with body <data/>.
		for (String channel : new String[] { "general-post", "post-xml", "parameter-post" }) {
			demo.publishers.get(channel).setAnswer(ProcessSignalType.ERROR, new ErrorObject("E1", "failed"));
			HttpResponse<String> error = post(channel, "application/x-www-form-urlencoded", "<data/>");
			assertEquals(500, error.statusCode(), channel);
			assertTrue(error.body().contains("failed"), channel);

			demo.scenario.findByName(HttpAdapterConfigBase.class, channel)
					.setSynchronousTimeout(new Duration(1, TimeUnit.SECOND));
			demo.publishers.get(channel).setAnswer(null, null);
			long start = System.currentTimeMillis();
			assertEquals(500, post(channel, "application/x-www-form-urlencoded", "<data/>").statusCode(), channel);
			long took = System.currentTimeMillis() - start;
			assertTrue(took >= 1000 && took < 10000, channel + " took " + took);
			// Restored before the next channel, since publishers and configs are shared by all
			// tests.
			demo.publishers.get(channel).setAnswer(ProcessSignalType.SUCESS, null);
			demo.scenario.findByName(HttpAdapterConfigBase.class, channel)
					.setSynchronousTimeout(new Duration(30, TimeUnit.SECOND));
		}
	}
}
