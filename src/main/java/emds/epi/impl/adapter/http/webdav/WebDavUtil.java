package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.message.CompoundPredicate;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.PropEmpty;
import emds.epi.decl.server.message.PropertyPredicate;
import emds.epi.decl.server.message.SearchPredicate;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.util.XMLHelper;
import emds.util.CountingOutputStream;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;
import emds.util.type.SimpleTypes;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * This class implements the utilities used by the WebDAV implementation.
 * The utilities are used to save a message to EPI in a simple way similar
 * to a normal file
 *
 */
public class WebDavUtil {
	
	/**
	 * Default directory for the overloads that take none. It is distinct from a null directory:
	 * searchEntry with null only matches entries stored without DIR.
	 */
	private final static String ROOT = "ROOT";  //$NON-NLS-1$
	
	/**
	 * This class stores the infered information from a message 
	 *
	 */
	private static class MessageInfo {
		/**
		 * If the message has neither stream nor DOM content, all fields keep their defaults: an
		 * empty ending, null and 0.
		 */
		String fileEnding = "";
		String contentType;
		long contentLength;
	}
	
	
	/**
	 * The counting streams are dropped without closing; the content representation itself is
	 * closed in finally.
	 */
	@SuppressWarnings("resource")
	private static MessageInfo inferStreamedMessageSize(Message message) throws EpiBaseException {
		
		ContentRepresentation contentRepresentation = null;
		MessageInfo infoProps = new MessageInfo();
		
		try {
			// Stream content takes precedence; DOM content is consulted only when no stream
			// representation exists.
			StreamRepresentation streamContent = (StreamRepresentation) message.getContent(StreamRepresentation.class);
			
			if(streamContent != null) {
				contentRepresentation = streamContent;
				infoProps.contentType = streamContent.getContentType();
				infoProps.fileEnding = ".bin";
				// A negative length means unknown. The content is then read fully just to count
				// its bytes.
				if(streamContent.getContentLength() >= 0) {
					infoProps.contentLength =  streamContent.getContentLength();
				} else {
					CountingOutputStream counter = new CountingOutputStream();
					StreamHelper.copyToStream(streamContent.getStream(), counter);
					infoProps.contentLength =  counter.getCounter();
				}
			} else {
				DOMRepresentation domContent = (DOMRepresentation) message.getContent(DOMRepresentation.class);
				CountingOutputStream counter = new CountingOutputStream();
				if(domContent != null) {
					contentRepresentation = domContent;
					// The size of DOM content is its serialized byte count. The flush comes before
					// reading the counter so no bytes are missed.
					infoProps.contentType = "text/xml";
					infoProps.fileEnding = ".xml";
					XMLHelper.writeNode(counter, domContent.getDocument());
					counter.flush();
					infoProps.contentLength = counter.getCounter();
				}
			}
		} catch(IOException e) {
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.failed_to_compute_size_of_message"), //$NON-NLS-1$
					e, true);
		} finally {
			// Closed on success and after an IOException alike.
			if (contentRepresentation != null) {
				contentRepresentation.close();
			}
		}
		return infoProps;
		
	}
	
	/**
	 * The caller keeps the result, so inference runs at most once per save, however many fields
	 * need it.
	 */
	private static MessageInfo getInferred(MessageInfo info, Message message) throws EpiBaseException {
		
		if(info != null) {
			return info;
		}
		
		return inferStreamedMessageSize(message);
	}
	
	/**
	 * returns the current date time in a XMLGregorianCalendar 
	 * object.
	 * 
	 * @return the currentDateTime
	 */
	public static XMLGregorianCalendar getCurrentDateTime() {
		// Uses the local clock fields but leaves the timezone undefined, so the result carries no
		// offset. MONTH is 0-based, so January becomes 1.
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) + 1; // Note: zero based!
		int day = now.get(Calendar.DAY_OF_MONTH);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);
		int millisecond = now.get(Calendar.MILLISECOND);
		int timezone = DatatypeConstants.FIELD_UNDEFINED;

		DatatypeFactory factory = SimpleTypes.getFactory();
		
		return factory.newXMLGregorianCalendar(year, month, day, hour, minute, second, millisecond, timezone);
	}


	/**
	 * Stores the message and uses the infered filename or the
	 * exact filename from download directly in ROOT
	 * 
	 * @param localName collection name
	 * @param processScenario process scenario
	 * @param message is the message to store
	 * @param name is the name of the file
	 * @param lastmodified is the last modified date time
	 * @param overwrite if true overwrite existing message with same filename
	 * @throws EpiBaseException 
	 */
	public static void save(String localName, String processScenario, Message message, String name, XMLGregorianCalendar lastmodified, boolean overwrite) throws EpiBaseException {
		// Overloads without dir store under ROOT; overloads without overwrite pass false.
		save(new QName(processScenario, localName), message, name, lastmodified, ROOT, overwrite);
	}

	/**
	 * Stores the message and uses the infered filename or the
	 * exact filename from download directly in directory dir
	 * 
	 * @param localName collection name
	 * @param processScenario process scenario
	 * @param message is the message to store
	 * @param name is the name of the file
	 * @param lastmodified is the last modified date time
	 * @param dir is the directory
	 * @param overwrite if true overwrite existing message with same filename
	 * @throws EpiBaseException 
	 */
	public static void save(String localName, String processScenario, Message message, String name, XMLGregorianCalendar lastmodified, String dir, boolean overwrite) throws EpiBaseException {
		save(new QName(processScenario, localName), message, name, lastmodified, dir, overwrite);
	}
	
	/**
	 * Stores the message and uses the infered filename or the
	 * exact filename from download directly in ROOT
	 * 
	 * @param webdavMessageList message list
	 * @param message is the message to store
	 * @param name is the name of the file
	 * @param lastmodified is the last modified date time
	 * @param overwrite if true overwrite existing message with same filename
	 * @throws EpiBaseException 
	 */
	public static void save(QName webdavMessageList, Message message, String name, XMLGregorianCalendar lastmodified, boolean overwrite)  throws EpiBaseException {
		save(webdavMessageList, message, name, lastmodified, ROOT, overwrite);
	}

	
	/**
	 * Stores the message and uses the infered filename or the
	 * exact filename from download directly in ROOT
	 * 
	 * @param localName collection name
	 * @param processScenario process scenario
	 * @param message is the message to store
	 * @param name is the name of the file
	 * @param lastmodified is the last modified date time
	 * @throws EpiBaseException 
	 */
	public static void save(String localName, String processScenario, Message message, String name, XMLGregorianCalendar lastmodified) throws EpiBaseException {
		save(new QName(processScenario, localName), message, name, lastmodified, ROOT, false);
	}

	/**
	 * Stores the message and uses the infered filename or the
	 * exact filename from download directly in directory dir
	 * 
	 * @param localName collection name
	 * @param processScenario process scenario
	 * @param message is the message to store
	 * @param name is the name of the file
	 * @param lastmodified is the last modified date time
	 * @param dir is the directory
	 * @throws EpiBaseException 
	 */
	public static void save(String localName, String processScenario, Message message, String name, XMLGregorianCalendar lastmodified, String dir) throws EpiBaseException {
		save(new QName(processScenario, localName), message, name, lastmodified, dir, false);
	}
	
	/**
	 * Stores the message and uses the infered filename or the
	 * exact filename from download directly in ROOT
	 * 
	 * @param webdavMessageList message list
	 * @param message is the message to store
	 * @param name is the name of the file
	 * @param lastmodified is the last modified date time
	 * @throws EpiBaseException 
	 */
	public static void save(QName webdavMessageList, Message message, String name, XMLGregorianCalendar lastmodified)  throws EpiBaseException {
		save(webdavMessageList, message, name, lastmodified, ROOT, false);
	}
	
	/**
	 * Stores the message and uses the infered filename or the
	 * exact filename from download in directory dir
	 * 
	 * @param webdavMessageList message list
	 * @param message is the message to store
	 * @param name is the name of the file
	 * @param lastmodified is the last modified date time
	 * @param dir is the directory
	 * @throws EpiBaseException 
	 */
	public static void save(QName webdavMessageList, Message message, String name, XMLGregorianCalendar lastmodified, String dir)  throws EpiBaseException {
		save(webdavMessageList, message, name, lastmodified, dir, false);
	}
	
	/**
	 * 
	 * Stores the message and uses the infered filename or the
	 * exact filename from download in directory dir
	 * 
	 * @param webdavMessageList the qualified name of the directory
	 * @param message the message 
	 * @param name the name to set for the message 
	 * @param lastmodified the last modified
	 * @param dir is the directory
	 * @param overwrite if true overwrite existing message with same filename
	 * @throws EpiBaseException
	 */
	public static void save(QName webdavMessageList, Message message, String name, XMLGregorianCalendar lastmodified, String dir, boolean overwrite) throws EpiBaseException {
		
		MessageInfo inferredInfo = null;
		
		if (message == null) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.parameter_[msg]_is_not_set"), false); //$NON-NLS-1$
		}
		
		// With no name given, the name is the message ID reduced to ASCII letters and digits plus
		// the inferred ending. For example, "<a-1@b>" with stream content becomes "a1b.bin". IDs
		// that differ only in other characters map to the same name.
		if (name == null || name.length() == 0) {
			inferredInfo = getInferred(inferredInfo, message);
			String msgId = message.getMessageID();
			StringBuilder result = new StringBuilder();

			for (int i = 0; i < msgId.length(); i++) {
				char c  = msgId.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
					result.append(c);
				}
			}
			name = result.toString() + inferredInfo.fileEnding;
		}

		// A missing timestamp defaults to the current time.
		if (lastmodified == null) {
			lastmodified = getCurrentDateTime();
		}
		
		MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore",MessageStore.class);
		MessageListFactory msgListFactory = messageStore.getMessageListFactory();
		
		IdentityService sequenceService = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);

		// The list is created on the first save into it.
		MessageList messageList = msgListFactory.getMessageList(true, webdavMessageList);
		if (messageList == null) {
			messageList = msgListFactory.createMessageList(true, webdavMessageList);
		}

		MessageProperties msgProps = message.getProperties();
		
		String contentLength = "";
		String contentType = "application/binary";
		Map<String,String> messageprops = new HashMap<String,String>();
		
		// Values from the message's own properties win over inferred ones.
		if(msgProps.containsKey("ContentLength")) {
			contentLength = msgProps.get("ContentLength");
		} else {
			inferredInfo = getInferred(inferredInfo, message);
			contentLength = "" +inferredInfo.contentLength;
		}
		
		if(msgProps.containsKey("Content-Type")) {
			contentType = msgProps.get("Content-Type");
		} else {
			inferredInfo = getInferred(inferredInfo, message);
			contentType = inferredInfo.contentType;
		}
		
		MessageListEntry entry;
		// Names are unique per directory. With overwrite the old entry is deleted first; without
		// it, saving a duplicate throws.
		entry = searchEntry(messageList, dir, name);
		
		if (entry != null) {
			if (overwrite) {
				entry.delete();
			} else {
				throw new TechnicalException(LocalizedStringRepository.get("exception.a_message_with_the_same_name_is_already_in_the_collection"), false); //$NON-NLS-1$
			}
		}

		// Every stored message gets a fresh key from the LOCALIDENT strategy.
		String key = sequenceService.getStrategy("LOCALIDENT").getStringIdentifier("DAV", null);

		// The upper-case keys drive lookups. DIR is omitted when null or empty, which is why
		// searchEntry with a null or empty directory tests for an empty DIR.
		messageprops.put("NAME",  name);
		messageprops.put("KEY",   key);
		messageprops.put("SIZE",  contentLength);
		messageprops.put("TYPE",  contentType);	
		messageprops.put("DATE",  lastmodified.toXMLFormat());
		if (dir != null && dir.length() > 0) {
			messageprops.put("DIR",   dir);
		}

		// Lower-case keys are named after WebDAV properties. The ETag is the file name, so a
		// replaced entry keeps its ETag.
		messageprops.put("getcontentlength",  contentLength);
		messageprops.put("getcontenttype",    contentType);	
		messageprops.put("getetag",       	  name);
		messageprops.put("displayname",       name);
		messageprops.put("resourcetype",      "");
		messageprops.put("getlastmodified",   lastmodified.toXMLFormat());
		messageprops.put("lockdiscovery",     "");

		messageList.add(message, messageprops);
	}


	/**
	 * A null or empty directory matches only entries without DIR. Returns the first of several
	 * matches, or null when none match.
	 */
	public static MessageListEntry searchEntry(MessageList messageList, String directory, String name) throws EpiBaseException {
		SearchPredicate predicate = null;
		
		if (directory != null && directory.length() > 0) {
			predicate = new CompoundPredicate(
				new PropertyPredicate("NAME",name), CompoundPredicate.AND, 
				new PropertyPredicate("DIR",directory));
		} else {
			predicate = new CompoundPredicate(
					new PropertyPredicate("NAME",name), CompoundPredicate.AND, 
					new PropEmpty("DIR"));
		}
		List<MessageListEntry> entries = messageList.searchAll(predicate);
		if (entries.isEmpty()) {
			return null;
		} else {
			return entries.get(0);
		}
	}

}
