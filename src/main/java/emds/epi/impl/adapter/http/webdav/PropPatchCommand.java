/*
 * Answers a WebDAV PROPPATCH by refusing every named property without changing anything.
 * prepareCommand collects the property names under set/prop and remove/prop, keeping their
 * namespaces. execute writes one response for the request URI with a single propstat that lists
 * each name with a 403 status, then sends the multistatus.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.util.XMLHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PropPatchCommand implements WebDavCommand {

    static final String DAV_NS = "DAV:";

    private HttpServletRequest req;

    private HttpServletResponse resp;

    private MultiStatusResponse response;

    private List<QName> deletedProps = new ArrayList<>();

    private List<QName> setProps = new ArrayList<>();

    public PropPatchCommand(HttpServletRequest req, HttpServletResponse resp) {
        this.req = req;
        this.resp = resp;
        response = new MultiStatusResponse();
    }

    /**
     * A null element, meaning no set or remove part or no prop in it, leaves the list unchanged.
     * Names keep their namespace.
     */
    private void readPropNames(Element prop, List<QName> properties) {
        if (prop == null) {
            return;
        }
        Element property = XMLHelper.getFirstChildElement(prop, "*");

        while (property != null) {
            properties.add(new QName(property.getNamespaceURI(), property.getLocalName()));
            property = XMLHelper.getNextSiblingElement(property, "*");
        }
    }

    @Override
    public void prepareCommand() throws SAXException, IOException {
        Document doc = XMLHelper.getDocumentBuilder().parse(req.getInputStream());
        // Only the first set and the first remove element of the root are read.
        Element setTag = XMLHelper.getFirstChildElement(XMLHelper.getFirstChildElement(doc.getDocumentElement(), "set"), "prop");
        Element removeTag = XMLHelper.getFirstChildElement(XMLHelper.getFirstChildElement(doc.getDocumentElement(), "remove"), "prop");
        readPropNames(setTag, setProps);
        readPropNames(removeTag, deletedProps);
    }

    /**
     * Each name gets its own prop holding an empty element, followed by a 403 status inside the
     * open propstat; two names give prop, status, prop, status.
     */
    private void traversePropList(List<QName> properties) {
        for (QName propertyName : properties) {
            response.createElement("prop");
            response.createElement(propertyName);
            response.close();
            response.close();
            response.addStatus(HttpServletResponse.SC_FORBIDDEN, "Forbidden");
        }
    }

    @Override
    public void execute() throws IOException, EpiBaseException {
        response.createResponse();

        response.addHRef(req.getRequestURI());
        response.createElement("propstat");

        // Removed names are listed before set names.
        traversePropList(deletedProps);
        traversePropList(setProps);

        // These two closes pop propstat and then response.
        response.close();
        response.close();
        response.save(resp);
    }

    @Override
    public String getCommand() {
        return "PropPatch";
    }

    @Override
    public WebDavResource getResource() {
        return null;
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
