/*
 * Sends a message as a SOAP request over HTTP for a SOAPOutboundChannel. init builds a request
 * serializer, a fault de-serializer and, only when a response message is configured, a response
 * de-serializer. handleRequestParameter writes the request headers and body with the serializer.
 * getMessageDeSerializer and handleServerError serve the reply side, so init must run before them.
 */
package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.stream.SOAPFaultDeSerializer;
import emds.epi.impl.adapter.stream.SOAPMessageDeSerializer;
import emds.epi.impl.adapter.stream.SOAPMessageSerializer;
import emds.util.ssl.CertificateCheckException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class SOAPOutboundAdapterInstance extends HttpOutboundBase
{
	private MessageSerializer messageSerializer=null;
	private MessageDeSerializer messageDeSerializer=null;
	
	private SOAPFaultDeSerializer messageFaultDeSerializer=null;

	private SOAPOutboundChannel configuration=null;

	@Override
	public void init(Channel baseconfiguration) throws EpiBaseException 
	{
		super.init(baseconfiguration);
		
		configuration=(SOAPOutboundChannel)baseconfiguration;
		// Without a response message no de-serializer is created, and getMessageDeSerializer
		// returns null.
		if (configuration.getResponseMessage()!=null)
		{
			// For style 0, document style in the GUI, the de-serializer gets the root name of the
			// response message type loaded from the persisted scenario; other styles pass null.
			if (configuration.getSoapStyle()==0)
			{
				PersistenceService persistenceService=ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
				ProcessScenarioReader processScenario=persistenceService.getProcessScenarioReader(configuration.getProcessScenarioID());
				MessageType msgType=processScenario.load(configuration.getResponseMessage());
				messageDeSerializer=new SOAPMessageDeSerializer(msgType.getMessageTypeRootName());	
			}
			else
			{
				messageDeSerializer=new SOAPMessageDeSerializer(null);	
			}
		}
		messageFaultDeSerializer=new SOAPFaultDeSerializer();
		// The serializer receives true for any style other than 0.
		messageSerializer=new SOAPMessageSerializer(configuration.getSoapStyle()!=0);
		messageSerializer.configure(configuration.getProcessScenarioID(), configuration.getSerializerConfig());
	}

	@Override
	protected HttpOutboundConfig getConfiguration() 
	{
		return configuration;
	}

	@Override
	public void setOutputFlags(HttpURLConnection httpConnection) 
	{
		httpConnection.setDoOutput(true);		
	}
	
	@Override
	protected void handleRequestParameter(HttpURLConnection httpConnection, final Map<String, Object> requestProperties) throws EpiBaseException, IOException, CertificateCheckException 
	{
		// The outgoing message is expected under MSG in the request properties.
		Message msgToSend=(Message)requestProperties.get("MSG");
		
		String soapAction=null;
		
		final Map<String,String> headers=new HashMap<String,String>();
		
		// The URL is added before serialization, so the serializer finds it among the request
		// properties.
		requestProperties.put("URL", getURL(requestProperties).toExternalForm());
		
		ByteArrayOutputStream bout=new ByteArrayOutputStream();

		messageSerializer.serializeMessage(msgToSend,bout, requestProperties, new HeaderCallback()
		{			
			@Override
			public void setHeader(String key, String value) 
			{
				// Repeated header names are merged: setHeader("Accept","a") followed by
				// setHeader("Accept","b") leaves "a, b".
				if (headers.containsKey(key))
				{
					value=headers.get(key)+", "+value;
				}
						
				headers.put(key, value);
			}
		});
		
		// The body is buffered in full so its length is known; a 2048-byte body yields
		// Content-Length 2048, replacing any value the serializer set.
		bout.close();
		
		// SOAPACTION is read after serialization, so a value the serializer put into the request
		// properties counts too; a null or empty value sends no SOAPAction header.
		if (requestProperties.containsKey("SOAPACTION"))
		{
			soapAction=(String)requestProperties.get("SOAPACTION");
		}
		
		byte[] data=bout.toByteArray();

		headers.put("Content-Length", String.valueOf(data.length));
		
		// multipart/related is only the fallback when the serializer set no Content-Type.
		if (!headers.containsKey("Content-Type"))
			headers.put("Content-Type", "multipart/related");
		
		if (soapAction!=null && soapAction.length()>0)
		{
			headers.put("SOAPAction", soapAction);
		}

		// Headers must be set before getOutputStream, which opens the connection;
		// HttpURLConnection rejects new request properties once connected.
		for (Map.Entry<String, String> header:headers.entrySet())
		{
			httpConnection.setRequestProperty(header.getKey(), header.getValue());			
		}

		OutputStream out=httpConnection.getOutputStream();
		out.write(data);
		out.close();
	}
	
	
	@Override
	protected void handleServerError(int httpStatusCode, HttpURLConnection httpConn,Map<String, Object> resultProperties) throws EpiBaseException 
	{
		if (httpStatusCode!=HttpURLConnection.HTTP_INTERNAL_ERROR)
		{
			super.handleServerError(httpStatusCode, httpConn, resultProperties);
			return;
		}
		
		// a SOAP fault is delivered with status 500
		Map<String, String> msgProps=new HashMap<String, String>();
		// The parsed fault records the channel's qualified name as ORIGINATOR and is placed under
		// MSG in the result properties.
		msgProps.put("ORIGINATOR", getConfiguration().getQualifiedName().toString());
		
		Message msg=messageFaultDeSerializer.createMessageFromStream(httpConn.getErrorStream(),msgProps,false);
		resultProperties.put("MSG", msg);
	}

	@Override
	protected MessageDeSerializer getMessageDeSerializer() throws EpiBaseException, IOException 
	{
		return messageDeSerializer;
	}

}
