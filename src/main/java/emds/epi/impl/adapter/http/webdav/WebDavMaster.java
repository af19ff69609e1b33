/*
 * Exposes the message lists configured for process scenarios as a single WebDAV tree and passes
 * each HTTP request to the inherited process method. loadConfiguration creates the empty root and
 * reads the webdav flag and the auth mode. onRegister then sets the root's href from the servlet
 * engine path, so it must run after loadConfiguration, because rootResource is null until then.
 * registerWebDavResource adds a folder for a scenario the first time it is seen and places each
 * configured resource under it. unregisterWebDavResource removes the resource and drops the folder
 * once it is empty, with mappers and mappersEntries indexing these nodes.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.decl.http.HttpInboundProcessor;
import emds.epi.decl.http.ServletEngine;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

/**
 * 
 * This class implements the master WebDav access.
 *
 */
public class WebDavMaster extends WebDavServer implements  HttpInboundProcessor, ConfigurableObject {
	
	
	public static String NAME				=  "WEBDAV.MASTER";
	
	private String COLLECTION_PATH			  	  = null;
	private RootWebDavResource rootResource			  = null;
	private Map<String, RootWebDavResource> mappers = new HashMap<String, RootWebDavResource>();
	private Map<QName, WebDavResource> mappersEntries = new HashMap<QName, WebDavResource>();
	/**
	 * Stays 0 unless the "auth" attribute is present; getAuthMethod returns it.
	 */
	private int authMode = 0;

	/**
	 * {@inheritDoc}
	 */
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		
		// A new root is built on every call, so any scenario folders registered under the previous
		// root are no longer served; its href stays null until onRegister.
		rootResource = new RootWebDavResource(null, "WEBDAV", "WEBDAV");
		
		if(configurationElement.hasAttribute("webdav")) {
			// Only a case-insensitive "true" enables WebDAV; any other value leaves the flag
			// unchanged, so PROPFIND, PROPPATCH, OPTIONS and DELETE fall through to
			// NotImplementedCommand.
			if(configurationElement.getAttribute("webdav").equalsIgnoreCase("true")) {
				setWebDavAllowed(true);
			} 
		}

		if(configurationElement.hasAttribute("auth")) {
			// A non-numeric value throws NumberFormatException out of loadConfiguration.
			authMode = Integer.parseInt(configurationElement.getAttribute("auth"));
		} 
	
	}

	/**
	 * Takes the collection path from the servlet engine and
	 * sets it as href of the root resource.
	 */
	public void onRegister(ServletEngine servletEngine) {
		COLLECTION_PATH = servletEngine.getPath(this);
		rootResource.setHref(COLLECTION_PATH);
	}

	// register the WebDAV configuration 
	
	/**
	 * {@inheritDoc}
	 */
	public void registerWebDavResource(WebDAVConfig config) throws EpiBaseException  {

		
		PersistenceService pService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		
		ProcessScenarioReader scenario = pService.getProcessScenarioReader(config.getProcessScenarioID());
		String name = config.getName();
		
		RootWebDavResource root = null;
		
		// There is one folder per process scenario ID, whose name and href are both the scenario
		// name; later configs for the same ID reuse it.
		if (!mappers.containsKey(config.getProcessScenarioID())) {
			root = new RootWebDavResource(rootResource, scenario.getName(), scenario.getName());
			mappers.put(config.getProcessScenarioID(), root);
			rootResource.addResource(root);
		} else {
			root = mappers.get(config.getProcessScenarioID());
		}
		
		WebDavResource resource = createWebDavResource(root, name, name, config);
		
		// Keyed by qualified name only, which is the key unregisterWebDavResource looks up.
		mappersEntries.put(config.getQualifiedName(), resource);
		
		root.addResource(resource);
	}
		
	/**
	 * {@inheritDoc}
	 */
	public void unregisterWebDavResource(String scenario, QName resourceName) throws EpiBaseException {

		RootWebDavResource root = mappers.get(scenario);
		// An unknown scenario or resource name is ignored without error.
		if (root != null && mappersEntries.containsKey(resourceName)) {
			WebDavResource resource = mappersEntries.get(resourceName);
			root.removeResource(resource);
			// When the last child is removed, the scenario folder is detached, so the next
			// registration for that scenario builds a fresh one.
			if(root.getCollection().size() == 0) {
				rootResource.removeResource(root);
				mappers.remove(scenario);
			}
		}

	}
	
	/**
	 * {@inheritDoc}
	 */
	public void onProcess(HTTP_OPERATION operation, HttpServletRequest req, HttpServletResponse resp) throws EpiBaseException {
		// All scenarios are served from the one tree under rootResource, with COLLECTION_PATH as the
		// URI prefix.
		process(COLLECTION_PATH, rootResource, req, resp);
	}

	public Reference<Role> getSuperUserRole() {
		return null;
	}

	public NamedReference<Credential> getTrustedSigner() {
		return null;
	}

	public int getAuthMethod() { 
		return authMode;
	}

	public String getBasePath() {
		return "WEBDAV";
	}
	
	public String getContextPath() {
		return "";
	}

	/**
	 * Builds a new single-entry set on each call.
	 */
	public Set<NamedReference<Role>> getRoles() {
		Set<NamedReference<Role>> roles = new HashSet<NamedReference<Role>>();
		roles.add(new NamedReference<Role>("RUNTIME", "WEBDAV.SUPERUSER"));
		return roles;
	}

	public String getDisplayName() {
		return "WebDav Administrator access";
	}

	public String getScenario() {
		return "RUNTIME";
	}

	public String getUniqueName() {
		return "Runtime.WebDavMaster";
	}

	public boolean isAllowSuperUser() {
		return false;
	}
	
	/**
	 * OPTIONS and HEAD bypass security, matching the superclass rule.
	 */
	@Override
	public boolean executeWithoutSecurity(HttpServletRequest req,
			HttpServletResponse resp) {
		if(req.getMethod().equals("OPTIONS")) {
			return true;
		}

		if(req.getMethod().equals("HEAD")) {
			return true;
		}

		return false;
	}

	/**
	 * Together with the other fixed answers, this means no superuser, no trusted signer and no
	 * certificate checks for this processor.
	 */
	public boolean overwriteCompleteBasePath() {
		return false;
	}

	public Reference<?> getScenarioReference() {
		return null;
	}

	public boolean grantAccessToAnonymousCertificate() {
		return false;
	}

	public boolean checkSignersAgainstTrustStore() {
		return false;
	}

	public boolean checkCertificateChain() {
		return false;
	}

	public boolean checkCertificateValidity() {
		return false;
	}
	
}
