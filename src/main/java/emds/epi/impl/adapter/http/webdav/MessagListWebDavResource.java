/*
 * A WebDAV collection backed by the message list named by messageListID. Its children are fixed
 * resources registered through addResource plus, when the list exists and the user may access it,
 * one MessageWebDavResource per list entry whose DIR property matches this collection. Hrefs are
 * built by walking up the parent chain. Deleting, importing and exporting the collection itself
 * throw TechnicalException.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.PropEmpty;
import emds.epi.decl.server.message.PropertyPredicate;
import emds.epi.decl.server.message.SearchPredicate;
import emds.epi.decl.server.security.SecurityContext;
import emds.util.LocalizedStringRepository;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

public class MessagListWebDavResource implements WebDavResource {

	private String name;
	private String href;
	private String role;
	private int webdavRights;
	private QName messageListID;
	/**
	 * Fixed children keyed by name; a later addResource with the same name replaces the earlier
	 * one.
	 */
	private  Map<String,WebDavResource> standardResources;
	private WebDavResource parent;


	public MessagListWebDavResource (WebDavResource parent, String name, String href, String role, int webdavRights, QName messageListID) {
		standardResources = new HashMap<String, WebDavResource>();
		this.webdavRights = webdavRights;
		this.name = name;
		this.parent = parent;
		this.messageListID = messageListID;
		this.href = href;
		this.role = role;
	}

	@Override
	public String getHRefLocal() {
		return href;
	}

	@Override
	public String getName() {
		return name;
	}

	public void addResource (WebDavResource resource) {
		standardResources.put(resource.getName(), resource);
	}

	public void setRole (String role) {
		this.role = role;
	}

	public void setWebdavRights (int webdavRights) {
		this.webdavRights = webdavRights;
	}

	int getRights () {
		return webdavRights;
	}

	QName getMessageListID () {
		return messageListID;
	}

	/**
	 * DIR key of this collection's entries: a channel's root collection is "ROOT", whether the
	 * channel or the WebDAV master (which shows it under the channel's name) serves it.
	 */
	String getDirectory () {
		return parent instanceof MessagListWebDavResource ? name : "ROOT";
	}

	@Override
	public boolean isCollection() {
		return true;
	}

	@Override
	public String getParentName() {
		return name;
	}

	@Override
	public boolean isExisting() throws EpiBaseException {
		return true;
	}

	@Override
	public WebDavResource getChild(String name) throws EpiBaseException {
		// Registered names win; any other name yields a new message resource with no list entry,
		// without checking that such a message exists.
		if (standardResources.containsKey(name)) {
			return standardResources.get(name);
		}
		else return new MessageWebDavResource (this, name, role, null);
	}

	MessageList getMessageList(boolean createOnMiss) throws EpiBaseException  {
		final MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		MessageListFactory msgListFactory = messageStore.getMessageListFactory();
		// With createOnMiss false, a missing list is returned as null rather than created, so
		// listing a collection never creates its list.
		MessageList messageList = msgListFactory.getMessageList(true,  messageListID);
		if ((messageList == null) && createOnMiss) {
			messageList = msgListFactory.createMessageList(true, messageListID);
		}
		return messageList;
	}

	@Override
	public boolean isAccessAllowed()  throws EpiBaseException {
		NamedReference<Credential> user = SecurityContext.getCurrentUserID();
		// Users of the RUNTIME scenario are always allowed; otherwise rights of 0 deny access
		// before any role check, and any other value defers to the user's permission for role.
		if (user.getScenarioID().equals("RUNTIME")) {
			return true;
		} else if (webdavRights == 0) {
			return false;
		} else {
			return SecurityContext.hasUserPermission (role);
		}
	}

	@Override
	public List<WebDavResource> getCollection() throws EpiBaseException {
		List<WebDavResource> result = new ArrayList<WebDavResource>();
		MessageList collection = getMessageList(false);
		// Fixed resources are checked one by one, so they can appear even when the collection
		// itself is not accessible or has no message list.
		for (WebDavResource resource : standardResources.values()) {
			if (resource.isAccessAllowed()) {
				result.add(resource);
			}
		}
		if (collection != null && isAccessAllowed()) {
			SearchPredicate predicate = null;
			// With a name, entries whose DIR equals getDirectory are listed, so a nested
			// collection named inbox lists entries with DIR inbox; without a name, entries with an
			// empty DIR are listed.
			if (name != null) {
				predicate = new PropertyPredicate("DIR", getDirectory());
			} else {
				predicate = new PropEmpty("DIR");
			}
			for(MessageListEntry entry : collection.searchAll(predicate)) {
				// This local name, taken from the entry's NAME property, shadows the field.
				String name = entry.getProperties().get("NAME");
				result.add (new MessageWebDavResource (this, name, role, entry));
			}
		}
		return result;
	}

	@Override
	public Map<String, String> getProperties() throws EpiBaseException {
		Map<String,String> messageprops = new HashMap<String,String>();
		messageprops.put("NAME", name);
		// A collection has no size, length or content type, so these stay empty; the etag and
		// display name reuse the collection name.
		messageprops.put("SIZE", "");
		messageprops.put("getcontentlength", "");
		messageprops.put("getcontenttype", "");
		messageprops.put("getetag", name);
		messageprops.put("displayname", name);
		messageprops.put("resourcetype", "collection");
		// All three date properties equal the current time of the call, so they change on every
		// request.
		messageprops.put("getlastmodified", WebDavUtil.getCurrentDateTime().toXMLFormat());
		messageprops.put("lockdiscovery","");
		messageprops.put("ishidden", "0");
		messageprops.put("isreadonly", "1");
		messageprops.put("creationdate", messageprops.get("getlastmodified"));
		messageprops.put("lastaccessed", messageprops.get("getlastmodified"));
		messageprops.put("iscollection", "1");

		return messageprops;
	}

	@Override
	public String getHRef() {
		if (parent != null) {
			// Each level appends a slash and its own href: a root with href /dav and a child with
			// href inbox give /dav/inbox.
			return parent.getHRef() + "/" + href;
		} else {
			return href;
		}
	}

	@Override
	public void delete() throws EpiBaseException {
		throw new TechnicalException(LocalizedStringRepository.get("exception.delete_on_collection_not_supported"), false);
	}

	@Override
	public WebDavResource getParent() {
		return parent;
	}

	@Override
	public void importResource(InputStream in) throws EpiBaseException {
		throw new TechnicalException(LocalizedStringRepository.get("exception.delete_on_collection_not_supported"), false);
	}

	@Override
	public void exportResource(HttpServletResponse resp)
			throws EpiBaseException {
		throw new TechnicalException(LocalizedStringRepository.get("exception.delete_on_collection_not_supported"), false);
	}

	@Override
	public Message getMessage() throws EpiBaseException {
		return null;
	}
}
