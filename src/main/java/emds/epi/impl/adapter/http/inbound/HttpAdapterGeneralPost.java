/*
 * Carries HTTP POST bodies into and out of scenario messages. init builds an inbound chain of a
 * deserializer plus filter steps, and an outbound serializer, from the channel configuration, with
 * default serializer configs when none are set. For each request, handleIngoingData reads the body
 * through that chain into variable "MSG" of the event properties that HttpAdapterBase.onProcess
 * passes in. For synchronous channels, handleOutgoingData writes the "MSG" variable of a
 * successful result back with the outbound serializer, or sends HTTP 500 with the error text
 * otherwise. init has to run before either handler, since both use the objects it builds.
 */
package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.comon.InboundStreamChain;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.adapter.comon.SignalContainer;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.util.MimeHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpAdapterGeneralPost extends HttpAdapterPostBase {  
	
	/**
	 * Unmarshalling support
	 */	
	private InboundStreamChain inboundStreamChain;
	
	/**
	 * Marshalling support
	 */
	private MessageSerializer outboundSerializer;
	
	@Override
	public void init(Channel channelConfig) throws EpiBaseException {
		// After super.init, the inherited configuration field is read and cast to
		// HttpAdapterGeneralPostConfig, so a config of another type throws ClassCastException.
		super.init(channelConfig);
		
		String scenarioId = configuration.getProcessScenarioID();
		
		HttpAdapterGeneralPostConfig httpChannelConfig = (HttpAdapterGeneralPostConfig) configuration;
				
		MessageSerializationConfig deSerializerConfig = httpChannelConfig.getInboundSerializer();
		// Without a configured serializer a default one named "in.xml" is created; "out.xml" below
		// does the same for the outbound side.
		if (deSerializerConfig == null) {
			deSerializerConfig = OrchestraModelImpl.getInstance().newSerializer("in.xml");
		}
		
		MessageSerializationConfig serializerConfig = httpChannelConfig.getOutboundSerializer();				
		if (serializerConfig == null) {								
			serializerConfig = OrchestraModelImpl.getInstance().newSerializer("out.xml");
		}
		
		MessageSerializerFactory factory = MessageSerializerFactoryImpl.getInstance();		
		MessageDeSerializer inboundDeSerializer = factory.createMessageDeSerializer(scenarioId, deSerializerConfig);
		
		List<StreamStepConfig> inboundFilterSteps = httpChannelConfig.getInboundStreamSteps();
		// A null step list becomes empty, so the chain then holds only the deserializer.
		if (inboundFilterSteps == null) {
			inboundFilterSteps = new ArrayList<>();
		}
					
		inboundStreamChain = new InboundStreamChain(inboundDeSerializer, inboundFilterSteps, configuration);
		outboundSerializer = factory.createMessageSerializer(scenarioId, serializerConfig);		
	}
	
	@Override
	public void handleIngoingData(HttpServletRequest req, VariableContainer data) throws EpiBaseException, IOException {
		
		// false leaves query parameters out of the properties handed to the stream chain.
		Map<String, String> requestProps = createRequestProperties(req, false);
		// The QoS level merged by setRequiredQOS decides whether reading is tuned for mass data.
		boolean optimizeForMassdata = qosLevel.isOptimizeForMassdata();	
		Message msg = inboundStreamChain.readMessageFromStream(req.getInputStream(), requestProps, optimizeForMassdata,null);		
		data.setVariable("MSG", msg);								         	
	}
	
	@Override
	public void handleOutgoingData(SignalContainer result, HttpServletResponse resp) throws EpiBaseException, IOException {
		
		// Only SUCESS counts as success; any other signal type gives an error reply.
		if (result.getProcessSignal().getSignalType() == ProcessSignalType.SUCESS) {
			
			Message message = (Message) result.getData().getVariable("MSG");
			
			// A null inferred content type leaves the response content type unset.
			ContentType contentType = MimeHelper.inferContentType(message,outboundSerializer.getContentType(), outboundSerializer.getCharsetName());					
			if (contentType != null) {
				resp.setContentType(contentType.toString());	
			}			
			resp.setStatus(HttpServletResponse.SC_OK);
			outboundSerializer.serializeMessage(message, resp.getOutputStream(), null);
			resp.getOutputStream().flush();

		} else {
			
			// Falls back to an empty ErrorObject when there is no result data or no default error;
			// its toString becomes the message of the 500 reply.
			ErrorObject error = new ErrorObject();
			if (result.getData() != null) {
				ErrorObject errorDetail = result.getData().getDefaultError();
				if (errorDetail != null) {
					error = errorDetail;					
				}
			} 		
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error.toString());
		}
	}
}
