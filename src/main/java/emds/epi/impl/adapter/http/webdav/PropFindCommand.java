/*
 * Answers a WebDAV PROPFIND. prepareCommand reads the request body to decide which properties to
 * report and must run before execute. execute then writes one response for the resource, or one
 * per child when a collection is asked with depth 1 or infinity. Each property goes through a
 * formatter chosen by name and User-Agent, names not in the known list get a 404 propstat, and the
 * collected multistatus is sent.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.util.XMLHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PropFindCommand implements WebDavCommand {

    static final String DAV_NS = "DAV:";

    private HttpServletRequest req;

    private HttpServletResponse resp;

    private MultiStatusResponse response;

    private String command;

    /**
     * Cleared for a propname request so that no values are looked up.
     */
    private boolean wantValue = true;

    private WebDavResource webDavResource;

    /**
     * Known property names: used whole for an empty body or for any command other than prop or
     * propname, and to sort requested names.
     */
    private static String[] ALL_PROPS = new String[]{"getcontentlength", "getcontenttype", "getetag", "displayname", "resourcetype",
            "getlastmodified", "lockdiscovery", "supportedlock", "ishidden", "lastaccessed", "isreadonly", "creationdate",
            "iscollection", "hidden"};

    private List<String> supportedProps = new ArrayList<>();

    private List<String> invalidProps = new ArrayList<>();

    public PropFindCommand(WebDavResource webDavResource, HttpServletRequest req, HttpServletResponse resp) {
        this.webDavResource = webDavResource;
        this.req = req;
        this.resp = resp;
        response = new MultiStatusResponse();
    }

    private boolean isSupported(String propName) {
        for (String key : ALL_PROPS) {
            if (propName.equals(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void prepareCommand() throws SAXException, IOException {
        // Only a length of exactly zero counts as empty; an unknown length of -1 still parses the
        // body.
        if (req.getContentLength() == 0) {
            for (String prop : ALL_PROPS) {
                supportedProps.add(prop);
            }
            return;
        }
        Document doc = XMLHelper.getDocumentBuilder().parse(req.getInputStream());
        // The first child of the root element names the request kind, such as prop, allprop or
        // propname.
        Element commandTag = XMLHelper.getFirstChildElement(doc.getDocumentElement(), "*");
        command = commandTag.getLocalName();
        if (command.equals("propname")) {
            wantValue = false;
        } else if (command.equals("prop")) {
            Element property = XMLHelper.getFirstChildElement(commandTag, "*");
            while (property != null) {
                String propertyName = property.getLocalName();
                // For a prop list of getetag and foo, getetag is reported with its value and foo
                // goes into the 404 group.
                if (isSupported(propertyName)) {
                    supportedProps.add(property.getLocalName());
                } else {
                    invalidProps.add(property.getLocalName());
                }
                property = XMLHelper.getNextSiblingElement(property, "*");
            }

        } else {
            for (String prop : ALL_PROPS) {
                supportedProps.add(prop);
            }
        }
    }

    /**
     * Names that were not requested are skipped. The value stays null when values are not wanted
     * or the resource lacks the key, and the formatter then decides what to write.
     */
    public void traverseProperty(Map<String, String> msgProps, String propertyName) {

        if (!supportedProps.contains(propertyName)) {
            return;
        }
        String value = null;
        if (wantValue && msgProps.containsKey(propertyName)) {
            value = msgProps.get(propertyName);
        }
        PropertyFromatter formatter = FormatterFactory.getFormatter(propertyName, req.getHeader("User-Agent"));
        formatter.formatProperty(response, propertyName, value);
    }

    /**
     * Writes the href, a 200 propstat and, for unknown names, a 404 propstat. The two closes pop
     * prop and propstat, which leaves the response element for the caller to close.
     */
    private void traverseEntry(WebDavResource webDavResource) throws EpiBaseException, RuntimeException {
        Map<String, String> msgProps = webDavResource.getProperties();

        response.addHRef(webDavResource.getHRef());
        response.createElement("propstat");
        response.addStatus(HttpServletResponse.SC_OK, "OK");
        response.createElement("prop");

        for (String propertyName : supportedProps) {
            traverseProperty(msgProps, propertyName);
        }

        response.close();
        response.close();
        if (!invalidProps.isEmpty()) {
            traverseNotSupportedProps();
        }
    }

    public void traverseNotSupportedProps() {
        response.createElement("propstat");
        response.addStatus(HttpServletResponse.SC_NOT_FOUND, "Not Found");
        response.createElement("prop");
        for (String propName : invalidProps) {
            response.createSimpleElement(propName, null);
        }
        response.close();
        response.close();
    }

    /**
     * A missing depth header or depth 0 limits the answer to the resource itself.
     */
    private boolean traverseChilds(String depth) {
        return ("infinity".equals(depth) || "1".equals(depth));
    }

    @Override
    public void execute() throws IOException, EpiBaseException {
        String depth = req.getHeader("depth");

        // For a collection with depth, only its children get responses; the collection itself is
        // not listed.
        if (webDavResource.isCollection() && traverseChilds(depth)) {
            for (WebDavResource res : webDavResource.getCollection()) {
                response.createResponse();
                traverseEntry(res);
                response.close();
            }
        } else {
            response.createResponse();
            traverseEntry(webDavResource);
            response.close();
        }
        response.save(resp);
    }

    @Override
    public String getCommand() {
        // Reported command name for this request kind.
        return "DIR";
    }

    @Override
    public WebDavResource getResource() {
        return webDavResource;
    }

    @Override
    public boolean wantNotify() {
        return false;
    }

    @Override
    public String getNotifyInfo() {
        return getCommand();
    }
}
