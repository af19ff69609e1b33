/*
 * Fallback command: answers 200 OK with no body, touches no resource, parses nothing and requests
 * no notification.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class NotImplementedCommand implements WebDavCommand {
	
	private HttpServletResponse resp;

	public NotImplementedCommand(HttpServletResponse resp) {
		this.resp = resp;
	}

	@Override
	public void prepareCommand() throws SAXException, IOException {
	}

	@Override
	public void execute() throws IOException, EpiBaseException {
		// Only the status is set, so the client sees success with an empty body.
		resp.setStatus(HttpServletResponse.SC_OK);	
	}

	@Override
	public String getCommand() {
		return "NotImplemented";
	}

	@Override
	public String getNotifyInfo() {
		return getCommand();
	}

	@Override
	public WebDavResource getResource() {
		return null;
	}

	@Override
	public boolean wantNotify() {
		return false;
	}
	
	

}
