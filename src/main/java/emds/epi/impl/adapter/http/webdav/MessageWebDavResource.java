/*
 * Exposes one message in a message list as a WebDAV file that can be read, overwritten, created or
 * deleted. The backing list entry is looked up lazily through the parent collection and cached in
 * a field; an import clears that cache so the next lookup finds the new entry. Every change or
 * read goes through a check that combines the parent's rights bitmask with a role permission, and
 * users of the RUNTIME scenario skip both. A delete keeps the removed message so it can still be
 * returned afterwards.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

public class MessageWebDavResource implements WebDavResource {

    /**
     * Serves as both the local href and the key searched for in the parent's directory.
     */
    private final String name;

    /**
     * Role passed to SecurityContext for the permission checks.
     */
    private final String role;

    private final MessagListWebDavResource parent;

    /**
     * This may be null at construction. findResource fills it on first use and reuses it
     * afterwards, until an import replaces the entry.
     */
    private MessageListEntry entry;

    /**
     * Set by delete just before the entry is removed; once set, getMessage returns it without any
     * lookup.
     */
    private Message deletedMessage;

    public MessageWebDavResource(MessagListWebDavResource parent, String name, String role, MessageListEntry entry) {
        this.parent = parent;
        this.name = name;
        this.role = role;
        this.entry = entry;
    }

    @Override
    public String getHRefLocal() {
        return name;
    }

    /**
     * A null list or a failed search is not cached, so each later call searches again until an
     * entry is found.
     */
    private MessageListEntry findResource() throws EpiBaseException {
        if (entry == null) {
            MessageList collection = parent.getMessageList(false);
            if (collection == null) {
                return null;
            }
            entry = WebDavUtil.searchEntry(collection, parent.getDirectory(), name);
        }
        return entry;
    }

    @Override
    public WebDavResource getChild(String name) throws EpiBaseException {
        return null;
    }

    @Override
    public boolean isCollection() {
        return false;
    }

    @Override
    public WebDavResource getParent() {
        return parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<WebDavResource> getCollection() throws EpiBaseException {
        return new ArrayList<>();
    }

    @Override
    public boolean isExisting() throws EpiBaseException {
        return findResource() != null;
    }

    /**
     * Entry properties are copied first, then the fixed flags overwrite them; creationdate and
     * lastaccessed both repeat getlastmodified and displayname repeats NAME, so these are null
     * when the entry lacks those keys.
     */
    @Override
    public Map<String, String> getProperties() throws EpiBaseException {
        Map<String, String> messageprops = new HashMap<>();
        MessageListEntry entry = findResource();
        if (entry == null) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.the_resource_with_name_{0}_doesn't_exist", new Object[]{name}), false);
        }
        messageprops.putAll(entry.getProperties());
        messageprops.put("ishidden", "0");
        messageprops.put("isreadonly", "1");
        messageprops.put("creationdate", messageprops.get("getlastmodified"));
        messageprops.put("lastaccessed", messageprops.get("getlastmodified"));
        messageprops.put("iscollection", "0");
        messageprops.put("displayname", messageprops.get("NAME"));
        return messageprops;
    }

    @Override
    public String getHRef() {
        return parent.getHRef() + "/" + name;
    }

    /**
     * RUNTIME scenario users are allowed without any role check.
     */
    @Override
    public boolean isAccessAllowed() throws EpiBaseException {
        NamedReference<Credential> user = SecurityContext.getCurrentUserID();
        if (user.getScenarioID().equals("RUNTIME")) {
            return true;
        }
        return SecurityContext.hasUserPermission(role);
    }

    /**
     * Every bit of requiredRights must be set in the parent's rights: rights 10 with required 8
     * gives 10&8=8 and passes, while rights 2 gives 0 and throws. RUNTIME users return before both
     * the bitmask and the role check.
     */
    private void checkUserAccess(int requiredRights) throws EpiBaseException {
        /* force roule check */
        isAccessAllowed();

        NamedReference<Credential> user = SecurityContext.getCurrentUserID();
        if (user.getScenarioID().equals("RUNTIME")) {
            return;
        }
        if ((parent.getRights() & requiredRights) != requiredRights) {
            throw new OrchestraSecurityException(LocalizedStringRepository.get("exception.access_forbidden"));
        }

        SecurityContext.checkUserPermission(role);
    }

    @Override
    public void delete() throws EpiBaseException {
        // Rights are checked before the lookup, so a user without the delete right is refused even
        // for a missing name.
        checkUserAccess(WEB_DAV_DELETE);
        MessageListEntry entry = findResource();
        if (entry == null) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.the_resource_with_name_{0}_doesn't_exist",new Object[]{name}), false);
        }
        // Captured before entry.delete so getMessage still has the content afterwards.
        deletedMessage = entry.getMessage();
        entry.delete();
    }

    @Override
    public String getParentName() {
        return name;
    }

    @Override
    public void importResource(InputStream in) throws EpiBaseException {
        // Overwriting an existing name needs right 8, while creating a new one needs right 2. The
        // old entry is replaced only when the new message is saved, so a failure keeps it.
        MessageListEntry entry = findResource();
        if (entry != null) {
            checkUserAccess(WEB_DAV_UPDATE);
        } else {
            checkUserAccess(WEB_DAV_CREATE);
        }
        // The new content is built as a persistent binary message from the MessageStore service.
        MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        BinaryMessageBuilder msgBuilder = messageStore.getMessageBuilder(new QName("urn:emds", "binary"), null, BinaryMessageBuilder.class, QualityOfService.PERSISTENT, false);
        try {
            msgBuilder.loadBinaryMessage("application/binary", in);
            Message msg = msgBuilder.getMessage();
            // The last argument tells save whether an existing entry is being replaced.
            WebDavUtil.save(parent.getMessageListID(), msg, name, null, parent.getDirectory(), entry != null);
            // Drops the cached entry, which may now be stale, so the next findResource looks up
            // the saved one.
            this.entry = null;
        } finally {
            // The builder is closed whether loading or saving succeeded or failed.
            msgBuilder.close();

        }
    }

    @Override
    public void exportResource(HttpServletResponse resp) throws EpiBaseException {
        // Needs the read right; the lookup comes after it, so unauthorized users never learn
        // whether the name exists.
        checkUserAccess(WEB_DAV_READ);

        MessageListEntry entry = findResource();
        if (entry == null) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.the_resource_with_name_{0}_doesn't_exist",new Object[]{name}), false);
        }
        Message message = entry.getMessage();

        ContentRepresentation contentRepresentation = null;
        try {
            resp.setHeader("Content-Disposition", "attachment; filename=" + name);
            // A stream representation is preferred; the DOM form is only tried when none is
            // available. If neither exists, only Content-Disposition is set and no body is
            // written.
            StreamRepresentation streamContent = (StreamRepresentation) message.getContent(StreamRepresentation.class);
            if (streamContent != null) {
                contentRepresentation = streamContent;
                resp.setContentType(streamContent.getContentType());
                // A negative length means unknown, so the header is left out.
                if (streamContent.getContentLength() >= 0) {
                    resp.setContentLength((int) streamContent.getContentLength());
                }
                StreamHelper.copyToStream(streamContent.getStream(), resp.getOutputStream());
                resp.getOutputStream().flush();
            } else {
                DOMRepresentation domContent = (DOMRepresentation) message.getContent(DOMRepresentation.class);
                // The document is serialized into memory first so its exact byte count can be sent
                // as the content length before the body.
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                if (domContent != null) {
                    contentRepresentation = domContent;
                    resp.setContentType("text/xml");
                    XMLHelper.writeNode(bOut, domContent.getDocument());
                    resp.setContentLength(bOut.size());
                    resp.getOutputStream().flush();
                    bOut.writeTo(resp.getOutputStream());
                    resp.getOutputStream().flush();
                }
            }
        } catch (Exception e) {
            // Any failure while writing, checked or not, surfaces as a TechnicalException that
            // keeps the cause.
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_write_resource_to_outputstream"), e, true);
        } finally {
            // Only the representation that was actually used is closed, also when writing failed.
            if (contentRepresentation != null) {
                contentRepresentation.close();
            }
        }
    }

    @Override
    public Message getMessage() throws EpiBaseException {
        if (deletedMessage != null) {
            return deletedMessage;
        }
        MessageListEntry entry = findResource();
        if (entry == null) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.the_resource_with_name_{0}_doesn't_exist",new Object[]{name}), false);
        }
        return entry.getMessage();
    }
}
