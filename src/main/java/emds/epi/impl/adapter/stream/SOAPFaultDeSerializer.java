/*
 * Turns an inbound SOAP stream into one platform message, and accepts the stream only when its
 * body holds a fault. createMessageFromStream parses the stream with a SOAP message factory that
 * is created on first use and then kept in a field. It refuses a body without a fault and passes
 * the fault element to handleSoapFault. handleSoapFault deep-copies the fault into a new DOM
 * document and feeds it to a DOM message builder from the message store, typed by the fault's own
 * qualified name. The remaining interface methods keep no state.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class SOAPFaultDeSerializer implements MessageDeSerializer {

	/**
	 * Created on the first call to createMessageFromStream and reused by every later call on the
	 * same instance.
	 */
	MessageFactory messageFactory = null;
		
	public SOAPFaultDeSerializer() 
	{

	}
			
	@Override
	public void configure(String processScenarioID,
			MessageSerializationConfig messageDeSerializerConfig)
	{
	}

	/**
	 * The message type comes from the fault element, for example a fault element named Fault in
	 * the SOAP envelope namespace gives that same namespace and local name; the builder is closed
	 * in finally after getMessage has produced the result, or when building fails.
	 */
	private Message handleSoapFault(SOAPFault fault, Map<String, String> properties, boolean optimizeForMassData) 
	    throws EpiBaseException
	{
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		MessageDOMBuilder builder = null;
		Document doc = XMLHelper.getDocumentBuilder().newDocument();
		
		try 
		{
			builder = msgStore.getMessageBuilder(
					new QName(fault.getNamespaceURI(), fault.getLocalName()), 
					properties, MessageDOMBuilder.class, optimizeForMassData);
			// A node owned by the SOAP message's document cannot be appended to this new document
			// directly, so the whole fault subtree is imported as a deep copy first.
			doc.appendChild(doc.importNode(fault, true));
			
			builder.buildMessageContentFromDOMSource(doc);
			
			return builder.getMessage();
		} finally 
		{
			if (builder != null)
			{
                builder.close();
			}
		}		
	}

	@Override
	public Message createMessageFromStream(InputStream extStream,	Map<String, String> properties, boolean optimizeForMassData) 
	        throws EpiBaseException 
	{		
		try 
		{
			if (messageFactory == null)
			{
				messageFactory = OrchestraFactoryLoader.newSOAPMessageFactory();
			}
			
			SOAPMessage soapMsg = messageFactory.createMessage(null, extStream);								
			
			SOAPBody soapBody = soapMsg.getSOAPBody();
							
			// The TechnicalException thrown here is itself caught by the catch block below and
			// wrapped in a second TechnicalException.
			if (soapBody.getFault() == null)
				throw new TechnicalException(LocalizedStringRepository.get("exception.only_allowed_for_soap-fault_handling"), 
                        false);
			
			return handleSoapFault(soapBody.getFault(), properties, optimizeForMassData);		
		} catch (Exception e)
		{
			// Every failure, whether from parsing, the missing fault or the builder, leaves this
			// method as a TechnicalException with the flag false.
			throw new TechnicalException(e, false);
		}
		
	}

	@Override
	public void resetState() throws EpiBaseException {
		
	}

	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException {
		return null;
	}

	@Override
	public String inferEncoding(InputStream extStream)
	{
		return null;
	}
	
}
