/*
 * Reads an inbound SOAP message, with or without attachments, into platform messages.
 * createMessageFromStream and readMessagesFromStream both parse with a SOAP message factory
 * created once on first use and then branch: a fault goes to handleSoapFault, and any other body
 * goes to handleSoapBody. With a configured messageType, handleSoapBody wraps all body children in
 * a root element of that type; without one, it takes the first body child element as the message.
 * readMessagesFromStream also turns the caller's properties into MIME headers for parsing, and
 * then appends one binary message per attachment, or one per part of a multipart attachment,
 * through handlePart and handleMultiPart.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ExtendedMessageDeSerializer;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.mail.Header;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SOAPMessageDeSerializer implements ExtendedMessageDeSerializer {

	/**
	 * Message type given to each binary message built from an attachment by handlePart and
	 * handleMultiPart.
	 */
	final static QName defaultAttachment = new QName("urn:emds:soap", "attachment");
	
	/**
	 * Created on the first parse by either reading method and shared by both afterwards.
	 */
	MessageFactory messageFactory = null;
	/**
	 * Non-null makes handleSoapBody wrap the whole body under a root of this type; null makes the
	 * first body child element decide the type.
	 */
	QName messageType = null;
		
	public SOAPMessageDeSerializer(QName messageType) 
	{
		this.messageType = messageType;
	}
			
	@Override
	public void configure(String processScenarioID,
			MessageSerializationConfig messageDeSerializerConfig)
	{
	}

	/**
	 * Builds a message typed by the fault element's namespace and local name from a deep copy of
	 * the fault in a new document, closing the builder whether or not building succeeds.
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
			doc.appendChild(doc.importNode(fault, true));
			
			builder.buildMessageContentFromDOMSource(doc);
			
			return builder.getMessage();
		} finally 
		{
			if (builder != null)
				builder.close();
		}		
	}

	/**
	 * Builds one message from the SOAP body in a new document, either wrapped under messageType or
	 * taken from the first body element, and closes the builder in every path.
	 */
	public Message handleSoapBody(SOAPBody soapBody, Map<String, String> properties, boolean optimizeForMassData) 
	        throws EpiBaseException
	{
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageDOMBuilder builder = null;
        Node importNode = null;
        Document doc = XMLHelper.getDocumentBuilder().newDocument();
        
        try 
        {
            if (messageType != null)
            {
                builder = msgStore.getMessageBuilder(messageType, properties, MessageDOMBuilder.class, optimizeForMassData);
                // getFirstChild and getNextSibling walk nodes of every kind, so whitespace text
                // and comments between body elements are copied as well as the elements.
                importNode = soapBody.getFirstChild();
                
                // For example, messageType {urn:x}Order with a body holding two Line elements
                // gives a document whose root is Order in namespace urn:x, with both Line elements
                // and the text between them as its children.
                Element elemRoot = doc.createElementNS(
                        messageType.getNamespaceURI(), messageType.getLocalPart());
                
                doc.appendChild(elemRoot);
                
                while (importNode != null)
                {
                    elemRoot.appendChild(doc.importNode(importNode, true));                    
                    importNode = importNode.getNextSibling();
                }                
            } else
            {
            	// Only this one element is copied; any further elements in the body do not become
            	// part of the message.
            	Element data = XMLHelper.getFirstChildElement(soapBody, "*");
            			
                builder = msgStore.getMessageBuilder(
                        new QName(data.getNamespaceURI(), data.getLocalName()), 
                        properties, MessageDOMBuilder.class, optimizeForMassData);                
            
                doc.appendChild(doc.importNode(data, true));                
            }
            
            builder.buildMessageContentFromDOMSource(doc);
            
            return builder.getMessage();
        } finally 
        {
            if (builder != null)
                builder.close();
        }       
	}
	
	@Override
	public Message createMessageFromStream(InputStream extStream, Map<String, String> properties, boolean optimizeForMassData) 
	        throws EpiBaseException 
	{		
		// Only the body or fault becomes the message here; attachments of the parsed SOAP message
		// are not read by this method.
		try 
		{
			Message message = null;
			
			if (messageFactory == null)
			{
				messageFactory = OrchestraFactoryLoader.newSOAPMessageFactory();
			}
			
			SOAPMessage soapMsg = messageFactory.createMessage(null, extStream);								
			
			SOAPBody soapBody = soapMsg.getSOAPBody();
		
			// The fault check comes first, so a body holding a fault never reaches handleSoapBody
			// even when messageType is set.
			if (soapBody.getFault() != null)
			{
				message = handleSoapFault(soapBody.getFault(), properties, optimizeForMassData);						
			}
			else
			{
				message = handleSoapBody(soapBody, properties, optimizeForMassData);
			}
			
			return message;
		} catch (Exception e)
		{
			// EpiBaseExceptions raised by the handlers are wrapped here as well, in a new
			// TechnicalException with the flag false.
			throw new TechnicalException(e, false);
		}		
	}

	/**
	 * Builds one binary message from a non-multipart attachment: all its named MIME headers plus
	 * Content-ID and Content-Location become the message properties, and its raw content is loaded
	 * with the part's content type.
	 */
	public void handlePart(List<Message> result, AttachmentPart part, boolean optimizeForMassData) 
	        throws EpiBaseException 
	{
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		BinaryMessageBuilder binaryBuilder = null;
		InputStream in = null;
		Map<String, String> mimes = new HashMap<String, String>();

		try
		{
			@SuppressWarnings("unchecked")
			Iterator<MimeHeader> mimeIt = part.getAllMimeHeaders();				
			
			while (mimeIt.hasNext())
			{
			    MimeHeader header = mimeIt.next();
			    
			    // The header name is the map key, so nameless headers are skipped; a later header
			    // with the same name replaces an earlier one.
			    if (header.getName() != null)
			    	mimes.put(header.getName(), header.getValue());
			}
			// Put after the loop, so these values win over headers of the same name; either may be
			// null when the part does not set it.
			mimes.put("Content-ID", part.getContentId());
			mimes.put("Content-Location", part.getContentLocation());											
			
			in = part.getRawContent();
			binaryBuilder = msgStore.getMessageBuilder(defaultAttachment, mimes, 
					BinaryMessageBuilder.class, optimizeForMassData);
			
			binaryBuilder.loadBinaryMessage(
					part.getContentType(), 
					in);
			
			result.add(binaryBuilder.getMessage());
		} catch (SOAPException e)
		{
		    // Only SOAPException is translated here; an EpiBaseException from the builder leaves
		    // unchanged.
		    throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_read_soap_attachment"), e, true);
		} finally
		{
		    // The raw stream and the builder are closed on every path, after the message has been
		    // added or when building fails.
		    ResourceHelper.close(in);
		    if (binaryBuilder != null)
		        binaryBuilder.close();
		}	    
	}
	
	/**
	 * Parses the attachment's data source as a MIME multipart and appends one binary message per
	 * body part, in part order, each with its own header map.
	 */
	public void handleMultiPart(List<Message> result, AttachmentPart part, boolean optimizeForMassData) 
	        throws EpiBaseException 
	{
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		BinaryMessageBuilder binaryBuilder = null;
						
		try			
		{
			MimeMultipart multiPart = new MimeMultipart(part.getDataHandler().getDataSource());
			
			int count = multiPart.getCount();
			
			for (int idx = 0; idx < count; idx++)
			{
				MimeBodyPart attPart = (MimeBodyPart) multiPart.getBodyPart(idx);
				// A fresh map per part keeps headers of one part out of the next part's message.
				Map<String, String> mimes = new HashMap<String, String>();

				Enumeration<Header> headers = attPart.getAllHeaders();

				while (headers.hasMoreElements())
				{
				    Header header = headers.nextElement();
					// With repeated names only the last value survives, for example two X-Tag
					// headers valued a then b leave b.
					mimes.put(header.getName(), header.getValue());
				}

				// These overwrite headers of the same name, and FileName or MD5 are null when the
				// part has none.
				mimes.put("Content-ID", attPart.getContentID());
				mimes.put("Content-FileName", attPart.getFileName());
				mimes.put("Content-MD5", attPart.getContentMD5());

				// Reassigned for every part, and each builder is closed in the inner finally
				// before the next part starts.
				binaryBuilder = msgStore.getMessageBuilder(defaultAttachment, mimes, 
						BinaryMessageBuilder.class, optimizeForMassData);
				InputStream in = null;
				try
				{
					in = attPart.getInputStream();
					binaryBuilder.loadBinaryMessage(attPart.getContentType(), in);
					
					result.add(binaryBuilder.getMessage());
				} finally
				{
					// As in handlePart, each part's stream and builder are closed whether or not
					// its message was built.
					ResourceHelper.close(in);
					binaryBuilder.close();
				}
			}
		} catch (Exception e)
		{
		    // Platform exceptions pass through unchanged; any other failure, including parsing the
		    // multipart, becomes a TechnicalException with the flag true.
		    if (e instanceof EpiBaseException)
		        throw (EpiBaseException)e;
		    
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_parse_soap_attachment"), 
					e, true);
		}		
	}
	
	
	/**
	 * Returns the body or fault message first, followed by one message per attachment or per part
	 * of each multipart attachment, in the order the SOAP message lists them.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Message> readMessagesFromStream(InputStream in,  List<InboundStreamStep> filterSteps,
			Map<String, String> properties, boolean optimizeForMassData) 
	        throws EpiBaseException 
	{
		List<Message> result = new ArrayList<Message>();

		try 
		{			   
		    Message message = null;
			
			if (messageFactory == null)
			{
				messageFactory = OrchestraFactoryLoader.newSOAPMessageFactory();
			}
			
			MimeHeaders headers = new MimeHeaders();
			// Each property with a non-null key becomes one MIME header per comma-separated value,
			// trimmed, for example Accept mapped to "a, b" adds two Accept headers valued a and b.
			for (Map.Entry<String, String> entry :  properties.entrySet())
			{
				if (entry.getKey() != null)
				{
					StringTokenizer values = new StringTokenizer(entry.getValue(), ",");
					while (values.hasMoreTokens())
					{
						headers.addHeader(entry.getKey(), values.nextToken().trim());
					}
				}
			}
			
			// The headers built above, among them any Content-Type from the properties, are what
			// the factory has to go on when it splits the stream into envelope and attachments.
			SOAPMessage soapMsg = messageFactory.createMessage(headers, in);								
			
			SOAPBody soapBody = soapMsg.getSOAPBody();
			// This changes the caller's map, so it must be mutable; set after parsing, it makes
			// the body or fault message built next carry text/xml whatever type the stream arrived
			// with.
			properties.put("Content-Type", "text/xml");
		
            if (soapBody.getFault() != null)
            {
                message = handleSoapFault(soapBody.getFault(), properties, optimizeForMassData);
            }
            else
            {
                message = handleSoapBody(soapBody, properties, optimizeForMassData);
            }
            
            result.add(message);
            
            Iterator it = soapMsg.getAttachments();
            
            while (it.hasNext())
            {
                AttachmentPart att = (AttachmentPart)it.next();
                
                // The test is case-sensitive, so a content type starting with Multipart in
                // capitals goes to handlePart as a single binary message.
                if (att.getContentType().startsWith("multipart"))
                {
                    handleMultiPart(result, att, optimizeForMassData);                    
                } else
                {
                    handlePart(result, att, optimizeForMassData);
                }
            }
            
            return result;
		} catch (Exception e)
		{
			// Every failure here, including platform exceptions from the handlers, is wrapped with
			// the attachments message and the flag false.
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_read_soap_attachments"), e, false);
		}		
	}
	
	@Override
	public void resetState() throws EpiBaseException 
	{		
	}

	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException 
	{
		return null;
	}

	@Override
	public String inferEncoding(InputStream extStream) throws IOException
	{
		return null;
	}

}
