/*
 * Answers an OPTIONS request by setting headers that advertise WebDAV class 1 and the permitted
 * methods, then returns status 200. prepareCommand does nothing, no resource is attached and no
 * notification is requested.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class WebDavOptionCommand implements WebDavCommand {
	
	private HttpServletResponse resp;
	
	/**
	 * Constructor of the command
	 * 
	 * @param req the http request
	 * @param resp the http response
	 */
	public WebDavOptionCommand(HttpServletRequest req, HttpServletResponse resp) {
		this.resp = resp;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void execute() throws IOException, EpiBaseException {
		// "1" declares WebDAV compliance class 1, which has no locking.
		resp.setHeader("DAV", "1");
		resp.setHeader("MS-Author-Via", "DAV");
		// The list includes HEAD even though HEAD never reaches this command.
		resp.setHeader("ALLOW", "OPTIONS, GET, PUT, PROPFIND, PROPPATCH, DELETE, HEAD");
		resp.setStatus(HttpServletResponse.SC_OK);
	}

	/**
	 * {@inheritDoc}
	 */
	public void prepareCommand() throws SAXException, IOException, EpiBaseException {
	}
	
	public String getCommand() {
		return "Options";
	}

	public String getNotifyInfo() {
		return getCommand();
	}

	public WebDavResource getResource() {
		return null;
	}

	public boolean wantNotify() {
		return false;
	}

}
