/*
 * Handles PUT by streaming the request body into the target resource's importResource. It reports
 * that resource and requests notification, so afterProcessHook receives it.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.xml.sax.SAXException;

public class WebDavPutComand implements WebDavCommand {
	private HttpServletRequest req;
	private WebDavResource webDavResource;

	/**
	 * Constructor for the put command
	 * @param webDavResource the resource to import into
	 * @param req the http request
	 */
	public WebDavPutComand(WebDavResource webDavResource, HttpServletRequest req) {
		this.webDavResource = webDavResource;
		this.req = req;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void execute() throws IOException, EpiBaseException {
		// Failures propagate to process, which rolls back the context and sends 403 or 500.
		webDavResource.importResource(req.getInputStream());
	}

	/**
	 * {@inheritDoc}
	 */
	public void prepareCommand() throws SAXException, IOException, EpiBaseException {
	}

	
	public String getCommand() {
		return "PUT";
	}

	public String getNotifyInfo() {
		return getCommand();
	}

	public WebDavResource getResource() {
		return webDavResource;
	}

	public boolean wantNotify() {
		return true;
	}

}
