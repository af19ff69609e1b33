/*
 * Writes an outgoing platform message as a SOAP envelope to an output stream, and can also write a
 * standalone SOAP fault. serializeMessage creates the envelope with a factory made once on first
 * use and adds fixed namespace declarations. Then, as the config from configure asks, it adds a
 * WS-Security username token and WS-Addressing headers. It copies the message DOM into the body,
 * whole in RPC style or as the root's children in document-literal style, adds attachments from
 * the request properties, saves, reports MIME headers to an optional callback and writes the
 * result. Without a prior configure call, neither security nor addressing headers are added.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.OrchestraFactoryLoader;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SOAPMessageSerializer implements MessageSerializer {

	static final String DEFAULT_FILE_ENDING = "xml";
	/**
	 * Namespace bound to the wsa prefix and used for the To, MessageID and Action header elements.
	 */
	static final String WSA_NAMESPACE = "http://www.w3.org/2005/08/addressing";
	/**
	 * Stays null until configure runs; while null, the security and addressing blocks are skipped.
	 */
	SOAPMessageSerializerConfig soapConfig = null;
	MessageFactory messageFactory = null;
	// RPC-Style = true oder Document-Literal = false
	boolean rpcStyle = false;		
		
	public SOAPMessageSerializer(boolean rpcStyle) 
	{
		this.rpcStyle = rpcStyle;
	}

	@Override
	public void configure(String scenarioId, MessageSerializationConfig messageSerializerConfig) 
	{	
		// The config passed in must be a SOAPMessageSerializerConfig, otherwise the cast throws
		// ClassCastException.
		soapConfig =  (SOAPMessageSerializerConfig)messageSerializerConfig;
	}
	
	@Override
	public void serializeMessage(Message msgOut, OutputStream out,	Map<String, Object> requestProperties) 
	        throws EpiBaseException 
	{		
		// Delegates with no header callback, so the MIME headers of the saved message are not
		// reported.
		serializeMessage(msgOut, out, requestProperties, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties, HeaderCallback callback)
			throws EpiBaseException 
	{
		DOMRepresentation domRepresentation = null; 
		
		try 
		{
			if (messageFactory == null)
			{
				messageFactory = OrchestraFactoryLoader.newSOAPMessageFactory();
			}
			
			SOAPMessage msg = messageFactory.createMessage();			
			// Taken from getCharsetName, so the written envelope and its declaration use UTF-8,
			// matching getContentType.
			msg.setProperty(SOAPMessage.CHARACTER_SET_ENCODING, getCharsetName());
			// Makes the written output begin with an XML declaration.
			msg.setProperty(SOAPMessage.WRITE_XML_DECLARATION, "true");
						
			SOAPPart sp = msg.getSOAPPart();			
			SOAPEnvelope env = sp.getEnvelope();
						
			// Kept here because the security element and the addressing elements are both appended
			// to this header further down.
			SOAPHeader header = env.getHeader();					
			
			env.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
			env.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			env.addNamespaceDeclaration("enc", "http://schemas.xmlsoap.org/soap/encoding/");
			env.addNamespaceDeclaration("env", "http://schemas.xmlsoap.org/soap/envelope/");
			
			// if WS-Addressing is turned on: 
			if (soapConfig != null && 
			    soapConfig.getWsaMode() == SOAPMessageSerializerConfig.WSS_ADRESSING.WSA_SIMPLE) {
				env.addNamespaceDeclaration("wsa", WSA_NAMESPACE);
			}
			
			
			// Set for both RPC and document-literal style.
			env.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
			
			if (soapConfig != null && soapConfig.getWsAuthMode() != null) {
				// WSS4J works on the DOM document that owns the envelope's nodes: saaj-impl 1.5's
				// SOAPPart only wraps it, and mixing the two fails with WRONG_DOCUMENT_ERR.
				Document docEnv = sp.getDocumentElement().getOwnerDocument();
				WSSecHeader secHeader = new WSSecHeader();
				
				secHeader.insertSecurityHeader(docEnv);
				
				WSSecUsernameToken usernameToken = new WSSecUsernameToken();
								
				// WS_PWD_PLAIN sends the password as plain text; every other configured mode
				// selects the digest password type.
				if (soapConfig.getWsAuthMode() == SOAPMessageSerializerConfig.WSS_AUTH_MODE.WS_PWD_PLAIN)
				{
					usernameToken.setPasswordType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
				} else
				{
					usernameToken.setPasswordType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest");
				}
				
				// Checked before any lookup, so a security mode without a credential reference
				// fails with its own message.
				if (soapConfig.getWsUserCredentials() == null)
				{
					throw new TechnicalException(
							LocalizedStringRepository.get(
									"exception.credentials_for_webservice_security_not_specified"), false);
				}
				
				/*-------------------------------------------------------------------
				 * uns mit dem Passwort und ausreichenden Infos versorgen
				 *                   
				 */							
				SecurityService security = ServiceRegistry.getServiceInstance("SecurityService",
						SecurityService.class);
				
				// The credential is found by the configured reference, and the password data by
				// the credential's named reference; missing password data stops serialization with
				// the credential's name in the message.
				Credential credential = security.lookupCredential(soapConfig.getWsUserCredentials());
				PasswordAuthentication passwordData = (PasswordAuthentication)
					security.getAuthenticationData(
						AuthenticationType.PASSWORD, 
						credential.getNamedReference());
					
				if (passwordData == null)
				{
				    throw new TechnicalException(
                            LocalizedStringRepository.get(
                                    "exception.password_authentication_not_set_for_user_{0}", 
                                    new Object[]{credential.getName()}), false);
				}
														
				usernameToken.setUserInfo(passwordData.getUserName(), passwordData.getPassword());
				// The token is prepared against the same document the security header was inserted
				// into, then prepended to that header before the security element is placed in the
				// SOAP header.
				usernameToken.prepare(docEnv);
				usernameToken.prependToHeader(secHeader);
				header.appendChild(secHeader.getSecurityHeader());
			}			   
			
			if (soapConfig != null && 
			    soapConfig.getWsaMode() == SOAPMessageSerializerConfig.WSS_ADRESSING.WSA_SIMPLE) {
				// Filled from the URL and SOAPACTION request properties; a missing or empty value
				// leaves out the To or Action element, while MessageID is added in every case.
				String RMTo = null;
				String SOAPAction = null;
				
				if (requestProperties != null) {
					RMTo = (String)requestProperties.get("URL");		
					SOAPAction = (String)requestProperties.get("SOAPACTION");
				}
				if (RMTo != null && RMTo.length() > 0) {
					Name headerToElement = env.createName("To", "wsa", WSA_NAMESPACE);
					SOAPHeaderElement to = header.addHeaderElement(headerToElement);
					to.addTextNode(RMTo);
				}
				Name headerMessageIDElement = env.createName("MessageID", "wsa", WSA_NAMESPACE);
				SOAPHeaderElement messageID = header.addHeaderElement(headerMessageIDElement);
				// The MessageID text is the outgoing platform message's own ID.
				messageID.addTextNode(msgOut.getMessageID());
				if (SOAPAction != null && SOAPAction.length() > 0) {
					Name headerActionElement = env.createName("Action", "wsa", WSA_NAMESPACE);
					SOAPHeaderElement action = header.addHeaderElement(headerActionElement);
					action.addTextNode(SOAPAction);
				}
			}

			// With no message the body stays empty, and the envelope still carries its headers and
			// any attachments.
			if (msgOut != null)  
			{
			 
				SOAPBody bd = env.getBody();					
				domRepresentation = (DOMRepresentation)msgOut.getContent(DOMRepresentation.class);
				
				// The message content must be available as DOM; otherwise serialization fails with
				// a TechnicalException.
				if (domRepresentation == null)
					throw new TechnicalException(
							LocalizedStringRepository.get(
									"exception.message_couldn't_be_serialized_as_xml."), false);
				
				// For example, content Wrapper holding A and B puts Wrapper itself into the body
				// in RPC style, but only A and B, with the text between them, in document-literal
				// style.
				if (rpcStyle)
				{
					Document document = domRepresentation.getDocument();				
					Element elem = document.getDocumentElement();
					
					// Imported into the SOAP part's document because nodes from the message's own
					// document cannot be appended there directly.
					bd.appendChild(
							sp.importNode(elem, true));
				} else
				{				
					Document document = domRepresentation.getDocument();				
					Element elem = document.getDocumentElement();
					Node child = elem.getFirstChild();
					
					while (child != null)
					{
						bd.appendChild(
								sp.importNode(child, true));
						
						child = child.getNextSibling();
					}
				}
			}
			
			// ATTACHMENTS must hold a MessageList; each entry becomes one attachment part whose
			// content ID is the entry's message ID and whose content and type come from its stream
			// representation.
			if (requestProperties != null && requestProperties.containsKey("ATTACHMENTS"))
			{
				MessageList msgList = (MessageList)
				    requestProperties.get("ATTACHMENTS");
				
				if (msgList != null)
				{
					for (int i = 0; i < msgList.size(); i++)
					{
						Message attach = msgList.get(i);
						
						AttachmentPart part = msg.createAttachmentPart();
						StreamRepresentation streamRep = (StreamRepresentation)
						    attach.getContent(StreamRepresentation.class);
						
						
						try
						{
							part.setContentId(attach.getMessageID());
							part.setRawContent(streamRep.getStream(), streamRep.getContentType());
							
							msg.addAttachmentPart(part);
						} finally
						{
							// Each stream representation is closed right after its part is added, or
							// when adding it fails.
							ResourceHelper.close(streamRep);
						}
					}
				}		
			}
			
			// Saved before the MIME headers are read, so the headers reported to the callback
			// match the message as it will be written, attachments included.
			msg.saveChanges();
						
			if (callback != null) 
			{
				MimeHeaders headers = msg.getMimeHeaders();
				Iterator<MimeHeader> it = headers.getAllHeaders();
				
				while (it.hasNext())
				{
					MimeHeader mh = it.next();
					// Lets the transport send headers such as the content type that saveChanges
					// fixed for the envelope.
					callback.setHeader(mh.getName(), mh.getValue());
				}
			}
			
			msg.writeTo(out);
		} catch (Exception e)
		{
			// Every failure is logged first; platform exceptions are rethrown unchanged and any
			// other exception is wrapped with the flag false.
			LogHelper.logError("SOAP-Message-Serializer", e);
			if (e instanceof EpiBaseException)
				throw (EpiBaseException)e;
			
		    throw new TechnicalException(e, false);
		} finally
		{
		    // The DOM representation is closed on every path, including when it was never fetched
		    // and is still null.
		    ResourceHelper.close(domRepresentation);
		}
	}
	
	/**
	 * Schreibt einen SOAP-Fault in den übergebenen OutputStream
	 * 
	 * @param faultCode Fault-Code
	 * @param faultText Fehlertext
	 * @param out Zu beschreibender Stream
	 * 
	 * @throws TechnicalException
	 */
	public void writeSoapFault(String actor, String faultCode, String faultText, OutputStream out) throws TechnicalException
	{
		// Unlike serializeMessage, no charset or XML declaration property is set, and the fault
		// goes into an envelope without headers.
		try 
		{
			if (messageFactory == null)
			{
				messageFactory = OrchestraFactoryLoader.newSOAPMessageFactory();
			}
			
			SOAPMessage msg = messageFactory.createMessage();
			SOAPPart sp = msg.getSOAPPart();
			SOAPEnvelope env = sp.getEnvelope();
			
			SOAPBody bd = env.getBody();					
									
			SOAPFault fault = bd.addFault();
			
			// Declares the emds prefix on the body for the namespace of the fault code set next,
			// for example faultCode Timeout gives a code with local name Timeout in that
			// namespace.
			bd.addNamespaceDeclaration("emds", "urn:emds:orchestra:soap");
			fault.setFaultCode(new QName(
					"urn:emds:orchestra:soap", 
					faultCode));
			
			// A null text becomes General error.
			fault.setFaultString((faultText == null ? "General error" : faultText));
			fault.setFaultActor(actor);
			
			msg.writeTo(out);
			// Flushed here, whereas serializeMessage leaves flushing to the caller.
			out.flush();
		} catch (Exception e)
		{
			throw new TechnicalException(e, false);
		}
		
	}
	
	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException
	{
		return null;
	}

	@Override
	public void resetState() throws EpiBaseException
	{
	}

	@Override
	public String getContentType() 
	{		
		// Kept in step with getCharsetName, which fixes the encoding serializeMessage writes.
		return "text/xml; charset=UTF-8";
	}

	@Override
	public String getCharsetName() 
	{
		return "UTF-8";
	}

	@Override
	public String getDefaultFileEnding()
	{
		return DEFAULT_FILE_ENDING;
	}

	@Override
	public boolean isBinary()
	{
		return false;
	}

	/**
	 * Has no effect on this serializer.
	 */
	@Override
	public void setTargetIsCreatedNew(boolean writeIt)
	{		
	}
		
}
