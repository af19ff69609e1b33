/*
 * Fixed WebDAV collection that holds child resources registered by their local href. It always
 * exists, always allows access and reports synthetic collection properties stamped with the
 * current time. Delete, import and export always throw, and it carries no message. Its full href
 * is built by joining the parent chain.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.util.LocalizedStringRepository;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class RootWebDavResource implements WebDavResource {

    private String name;

    private String href;

    private RootWebDavResource parent;

    /**
     * Keyed by each child's local href; adding a second child with the same href replaces the
     * first.
     */
    private Map<String, WebDavResource> standardResources = new HashMap<>();

    public RootWebDavResource(RootWebDavResource parent, String name, String href) {
        this.name = name;
        this.href = href;
        this.parent = parent;
    }

    public void setHref(String href) {
        this.href = href;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getHRefLocal() {
        return href;
    }

    public void addResource(WebDavResource resource) {
        standardResources.put(resource.getHRefLocal(), resource);
    }

    public void removeResource(WebDavResource resource) {
        standardResources.remove(resource.getHRefLocal());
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

    /**
     * The name is matched against the children's local hrefs, not their getName values.
     */
    @Override
    public WebDavResource getChild(String name) throws EpiBaseException {
        if (standardResources.containsKey(name)) {
            return standardResources.get(name);
        }
        return null;
    }

    @Override
    public boolean isAccessAllowed() throws EpiBaseException {
        return true;
    }

    @Override
    public List<WebDavResource> getCollection() throws EpiBaseException {
        // Returns a new list, so callers may change it without touching the registry; the order
        // follows the HashMap and is not defined.
        List<WebDavResource> result = new ArrayList<>();
        for (WebDavResource resource : standardResources.values()) {
            result.add(resource);
        }
        return result;
    }

    @Override
    public Map<String, String> getProperties() throws EpiBaseException {
        Map<String, String> messageprops = new HashMap<>();

        messageprops.put("NAME", name);
        messageprops.put("SIZE", "");
        messageprops.put("getcontentlength", "");
        messageprops.put("getcontenttype", "");
        messageprops.put("getetag", name);
        messageprops.put("displayname", name);
        messageprops.put("resourcetype", "collection");
        // The time is taken on each call, so the three date properties are equal within one call
        // but change between calls.
        messageprops.put("getlastmodified", WebDavUtil.getCurrentDateTime().toXMLFormat());
        messageprops.put("lockdiscovery", "");
        messageprops.put("ishidden", "0");
        messageprops.put("isreadonly", "1");
        messageprops.put("creationdate", messageprops.get("getlastmodified"));
        messageprops.put("lastaccessed", messageprops.get("getlastmodified"));
        messageprops.put("iscollection", "1");

        return messageprops;
    }

    @Override
    public String getHRef() {
        // With a parent href of /dav and a local href of scenario, this gives /dav/scenario; the
        // top node returns its own href unchanged.
        if (parent != null) {
            return parent.getHRef() + "/" + href;
        }
        return href;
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
    public void exportResource(HttpServletResponse resp) throws EpiBaseException {
        throw new TechnicalException(LocalizedStringRepository.get("exception.delete_on_collection_not_supported"), false);
    }

    @Override
    public Message getMessage() throws EpiBaseException {
        // Collections carry no message, so callers must handle null.
        return null;
    }
}
