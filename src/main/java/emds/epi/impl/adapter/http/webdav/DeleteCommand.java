/*
 * Handles a WebDAV DELETE for one resource. A collection is refused with status 420. Otherwise an
 * existing resource is deleted, and a multistatus body reports 200, or 404 when the resource is
 * missing, for the request URI. The command needs no preparation and always asks for notification,
 * even when nothing was deleted.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class DeleteCommand implements WebDavCommand {

	private HttpServletRequest req;
	private HttpServletResponse resp;
	private MultiStatusResponse response;
	private WebDavResource  webDavResource;

	public DeleteCommand(WebDavResource webDavResource, HttpServletRequest req,
			HttpServletResponse resp) {
		this.webDavResource = webDavResource;
		this.req = req;
		this.resp = resp;
		response = new MultiStatusResponse();
	}

	@Override
	public void prepareCommand() throws SAXException, IOException,
			EpiBaseException {
	}

	@Override
	public void execute() throws IOException, EpiBaseException {
		if (webDavResource.isCollection()) {
			// sendError answers directly, so no multistatus body is saved on this path.
			resp.sendError(420, "Method Failure");
		} else {
			if (webDavResource.isExisting()) {
				webDavResource.delete();
				response.createResponse();
				response.addHRef(req.getRequestURI());
				response.addStatus(HttpServletResponse.SC_OK, "OK");
				response.close();
			} else {
				response.createResponse();
				response.addHRef(req.getRequestURI());
				response.addStatus(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
				response.close();
			}
			// Each branch builds exactly one response entry before save writes the body to the
			// servlet response.
			response.save(resp);
		}
	}

	@Override
	public String getCommand() {
		return "DELETE";
	}

	@Override
	public String getNotifyInfo() {
		return "DELETE";
	}

	@Override
	public WebDavResource getResource() {
		return webDavResource;
	}

	@Override
	public boolean wantNotify () {
		return true;
	}

}
