/*
 * Contract for one WebDAV request handler; WebDAVIstance.afterProcessHook reads wantNotify,
 * getNotifyInfo and getResource to decide whether to publish an operation event.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.IOException;

import org.xml.sax.SAXException;

public interface WebDavCommand {
	public void prepareCommand() throws SAXException, IOException, EpiBaseException;
	public void execute() throws IOException, EpiBaseException;
	public boolean wantNotify();
	public String getCommand();
	public String getNotifyInfo();
	public WebDavResource getResource();
}
