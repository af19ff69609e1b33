package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

public class WebDavServer {

	/**
	 * Static fields are hidden rather than overridden, so WebDavServer.NAME and WebDavMaster.NAME
	 * are separate values, chosen by the class named at the access site.
	 */
	public static String NAME				  =  "WEBDAV.MATER";
	
	private WebDavHTTP webDavHTTP		  = new WebDavHTTP();
	private boolean webDavAllowed;

	
	/**
	 * Package-private, so only classes in this package can subclass or create a server.
	 */
	WebDavServer() {
	}
	
	/**
	 * Returns the webDavHTTP of this server.
	 * 
	 * @return the webDavHTTP
	 */
	public WebDavHTTP getWebDavHTTP() {
		return webDavHTTP;
	}
	
	/**
	 * Returns the webDavAllowed of this server.
	 * @return the webDavAllowed
	 */
	public boolean isWebDavAllowed() {
		return webDavAllowed;
	}
	
	public void setWebDavAllowed(boolean webDavAllowed) {
		this.webDavAllowed = webDavAllowed;
	}

	/**
	 * Every operation is accepted here; createMethod decides which methods are served.
	 */
	public boolean supportsOperation(HTTP_OPERATION operation) {
		return true;
	}
	
	/**
	 * A request to the collection path itself, with no path info, must still reach the root
	 * resource.
	 */
	public boolean allowNullPathInfo() {
		return true;
	}

	public boolean executeWithoutSecurity(HttpServletRequest req, HttpServletResponse resp) {
	
		if(req.getMethod().equals("OPTIONS")) {
			return true;
		}

		if(req.getMethod().equals("HEAD")) {
			return true;
		}

		return false;
	}

	
	/**
	 * Creates the webdav resource
	 * 
	 * @param parent is the parent
	 * @param name is the name of the resource
	 * @param hRef is the href to set
	 * @param config is the webdav configuration
	 * @return the created webdav resource
	 * @throws EpiBaseException the exception
	 */
	public WebDavResource createWebDavResource(WebDavResource parent, String name, String hRef, WebDAVConfig config) throws EpiBaseException {
		
		// All directories of one config share a single message list, named by scenario ID and
		// WebDAV collection.
		QName messageListID = new QName(config.getProcessScenarioID(), config.getWebdavCollection());
		
		// The root starts with no role and rights 0 unless a "<ROOT>" directory entry sets them.
		MessagListWebDavResource root = new MessagListWebDavResource(parent, name, hRef, null,0, messageListID);
		
		if(config.getDirectories() != null) {
			for(Directory dir :  config.getDirectories()) {
				
				// For example, create plus read gives 0x02 | 0x04 = 6.
				int mode = (dir.isAllowCreate()?WebDavResource.WEB_DAV_CREATE:0)   
				         | (dir.isAllowDelete()?WebDavResource.WEB_DAV_DELETE:0)   
				         | (dir.isAllowRead()?WebDavResource.WEB_DAV_READ:0)       
				         | (dir.isAllowUpdate()?WebDavResource.WEB_DAV_UPDATE:0);
				
				// "<ROOT>" configures the collection itself instead of adding a child. If it
				// appears more than once, the last entry wins.
				if (dir.getName().equals(WebDAVConfig.ROOT_DIR)) {
					root.setWebdavRights(mode);
					root.setRole(dir.getRole());
				} else {
					root.addResource(
							new MessagListWebDavResource(
									root, dir.getName(), dir.getName(), 
									dir.getRole(),
									mode, 
									messageListID));
				}
			}
		}
		return root;
	}

	/**
	 * Creates the webdav resource of a request
	 * 
	 * @param collectionPath is the collection path
	 * @param root is the home of the WebDav resource
	 * @param req is the Http Servlet Request
	 * @return the created webdav resource
	 * @throws EpiBaseException 
	 */
	private WebDavResource createWebDavResource(String collectionPath, WebDavResource root,  HttpServletRequest req) throws EpiBaseException {

		String uri = req.getRequestURI();

		if(!uri.startsWith(collectionPath)) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_request_uri"), false); //$NON-NLS-1$
		}

		WebDavResource result = root;
		// Example: path "/dav" and URI "/dav/scen/a.xml" leave "/scen/a.xml", which splits into
		// ["", "scen", "a.xml"]. Index 0 is skipped, empty segments from "//" or a trailing "/"
		// are ignored, and the walk stops at the first null child.
		String[] parts = uri.substring(collectionPath.length()).split("/");
		for(int i=1; i<parts.length && result != null; i++) {
			if(parts[i].length() != 0) {
				result = result.getChild(parts[i]);
			}
		}

		// A null from any getChild means the path does not exist.
		if(result == null) {
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.resource_{0}_not_found",new Object[]{uri}),false); //$NON-NLS-1$
		}

		return result;
	}


	/**
	 * Called by the processor and parse the operation to create
	 * the operation object to realize the operation
	 * 
	 * @param collectionPath is the collection path
	 * @param root is the root of the collection
	 * @param req is the http request
	 * @param resp is the http response
	 * @return the command for the request method
	 * @throws EpiBaseException 
	 */
	private WebDavCommand createMethod(String collectionPath, WebDavResource root, HttpServletRequest req, HttpServletResponse resp) throws EpiBaseException {

		String method = req.getMethod();
	
		// the webdav methods require webdav to be allowed,
		// GET, PUT and HEAD are always available
		if(method.equals("PROPFIND") && webDavAllowed) {
			return new PropFindCommand(createWebDavResource(collectionPath, root, req), req, resp);
		} else if(method.equals("PROPPATCH") && webDavAllowed) {
			// PROPPATCH does not resolve the target resource.
			return new PropPatchCommand(req, resp);
		} else if(method.equals("OPTIONS") && webDavAllowed) {
			return new WebDavOptionCommand(req, resp);
		} else if(method.equals("GET")) {
			WebDavResource resource = createWebDavResource(collectionPath, root, req);
			return new GetResourceCommand(resource, req, resp, webDavHTTP);
		} else if(method.equals("DELETE") && webDavAllowed) {
			WebDavResource resource = createWebDavResource(collectionPath, root, req);
			return new DeleteCommand(resource, req, resp);
		} else if(method.equals("PUT")) {
			WebDavResource resource = createWebDavResource(collectionPath, root, req);
			return new WebDavPutComand(resource, req);
		} else if(method.equals("HEAD")) {
			WebDavResource resource = createWebDavResource(collectionPath, root, req);
			return new WebDavHeadCommand(collectionPath, resource, req, resp, webDavHTTP);
		} 

		// Unknown methods, and WebDAV methods while WebDAV is not allowed, end up here.
		return new NotImplementedCommand(resp);
	}

	/**
	 * process the webdav commands
	 * 
	 * @param collectionPath is the collection path
	 * @param root is the root of the collection
	 * @param req is the http request
	 * @param resp is the http response
	 * @throws EpiBaseException the exception
	 */
	public void process(String collectionPath, WebDavResource root, HttpServletRequest req, HttpServletResponse resp) throws EpiBaseException {

		// Each request gets its own runtime context. It is committed only after execute and the
		// hook both succeed, and any exception rolls it back.
		RuntimeContextHandle contextHandle = RuntimeContext.createContext(false);
		String requestURI = req.getRequestURI();
		
		try {
			if (!requestURI.startsWith(collectionPath)) {
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			WebDavCommand method = createMethod(collectionPath, root, req, resp);
			// prepareCommand must run before execute.
			method.prepareCommand();
			method.execute();

			afterProcessHook(method);
			
			contextHandle.commit();
		} catch (Exception e) {
			contextHandle.rollback();
			try {
				// Security failures return 403 with their message. Everything else is logged and
				// returns a generic 500 text, so exception details are not sent to the client.
				if (e instanceof OrchestraSecurityException) {
					resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
				} else {
					LogHelper.logError("WebDAV error", e);
					resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Internal server error");

				}
			} catch (IOException e1) {
				// If the error itself cannot be sent, the original exception is wrapped, not the
				// IOException.
				throw new TechnicalException("failed to send error response", e, false);
			} 
		} finally {
			// Runs on success and on failure, after the commit or rollback.
			contextHandle.close();
		}
	}

	/**
	 * This method is called after the webdav command is executed 
	 * and can be overwritten by a subclass for further processing
	 * 
	 * @param command is the webdav operation command
	 * @throws EpiBaseException the exception
	 */
	public void afterProcessHook(WebDavCommand command) throws EpiBaseException {	
	}
}
