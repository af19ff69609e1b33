/*
 * Serves GET on WebDAV resources: a DEL request parameter deletes the resource and redirects to
 * its parent, a collection is rendered as an HTML listing from header, entry and footer templates
 * supplied by webDavHTTP, and any other resource is exported to the response. lastCommand and
 * wantNotify are set only when deleting or exporting; a listing leaves them unchanged, so by
 * itself it requests no notification.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class GetResourceCommand implements WebDavCommand {

	private HttpServletRequest req;
	private HttpServletResponse resp;
	private WebDavHTTP webDavHTTP;
	private WebDavResource  webDavResource;
	private String lastCommand;
	private boolean wantNotify = false;

	public GetResourceCommand(WebDavResource webDavResource, HttpServletRequest req,
			HttpServletResponse resp, WebDavHTTP webDavHTTP) {
		this.webDavResource = webDavResource;
		this.req = req;
		this.resp = resp;
		this.webDavHTTP = webDavHTTP;
	}

	@Override
	public void prepareCommand() throws SAXException, IOException {
	}

	@Override
	public void execute() throws IOException, EpiBaseException {
		String requestURI = req.getRequestURI();
		// Any DEL parameter triggers deletion, whatever its value; the redirect reads the parent's
		// href, so the resource needs a parent here.
		if (req.getParameterMap().containsKey("DEL")) {
			lastCommand = "DELETE";
			wantNotify = true;
			webDavResource.delete();
			resp.sendRedirect(webDavResource.getParent().getHRef());
		} else 	if (webDavResource.isCollection()) {
			// The flag is true when the URI lacks a trailing slash and is passed through to each
			// entry line.
			createCollectionList(req, resp, !requestURI.endsWith("/"));
		} else {
			lastCommand = "GET";
			wantNotify = true;
			webDavResource.exportResource(resp);
		}
	}

	static final int NAME_LENGTH = 50;
	static final int DATE_LENGTH = 28;
	static final int SIZE_LENGTH = 15;

	private void createHTMLEntryLine (ServletOutputStream out, WebDavResource entry,
			boolean appendContextPath, String name)  throws EpiBaseException, IOException {
		Map<String,String> outputProperties = entry.getProperties();
		// The ENTRY keys are added to the map from getProperties, which then fills the template. A
		// given name, such as .. for the parent link, is used unpadded; otherwise NAME, or the
		// href when NAME is missing, is padded or cut to 50 characters.
		if (name != null) {
			outputProperties.put("ENTRY.NAME", name);
		} else {
			name = outputProperties.get ("NAME");
			if (name == null) {
				name = entry.getHRef ();
			}
			outputProperties.put("ENTRY.NAME", createFixedWidth(name, NAME_LENGTH));
		}
		outputProperties.put("ENTRY.DATE", createFixedWidth(outputProperties.get("DATE"), DATE_LENGTH));
		outputProperties.put("ENTRY.SIZE", createFixedWidth(outputProperties.get("SIZE"), SIZE_LENGTH));
		outputProperties.put("ENTRY.URI", entry.getHRef());
		// ENTRY.KEY keeps the raw NAME, so it can be null and is then substituted as an empty
		// string.
		outputProperties.put("ENTRY.KEY", outputProperties.get("NAME"));
		if (entry.isCollection()) {
			out.print (createFilteredHTML (webDavHTTP.getHtmlCollEntry(), outputProperties));
		}
		else {
			out.print (createFilteredHTML (webDavHTTP.getHtmlEntry(), outputProperties));
		}
	}

	private void createCollectionList(HttpServletRequest req,
			HttpServletResponse resp, boolean appendContextPath) throws EpiBaseException, IOException {
		EnvironmentSettingsService environmentData = ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
		Map<String,String> outputProperties = new HashMap<>();

		ServletOutputStream out = resp.getOutputStream();
		resp.setContentType("text/html"); 		

		outputProperties.put("URI", req.getRequestURI());
		outputProperties.put("WebDavPassword.Page", environmentData.getParameterValue("Http.WebDavPassword.Page"));

		out.print (createFilteredHTML (webDavHTTP.getHtmlHeader(), outputProperties));

		if (webDavResource.isCollection() && webDavResource.getParent() != null) {
			createHTMLEntryLine (out, webDavResource.getParent(), appendContextPath, "..");
		}
		List<WebDavResource> entries = webDavResource.getCollection();
		// Collections sort before other resources, and within each group names sort by
		// String.compareTo, which is case-sensitive: a folder z precedes a file a, and B precedes
		// a.
		Collections.sort(entries, new Comparator<WebDavResource>() {
			@Override
			public int compare(WebDavResource arg0, WebDavResource arg1) {
				if  (arg0.isCollection() == arg1.isCollection()) {
					return arg0.getName().compareTo(arg1.getName());
				} else {
					if (arg0.isCollection()) {
						return -1;
					} else {
						return 1;
					}
				}
			}
		});
		for(WebDavResource entry : entries) {
			createHTMLEntryLine(out, entry, appendContextPath, null);
		}
		// The footer gets a fresh map that repeats URI and the password page setting and adds
		// SCENARIOID.
		outputProperties = new HashMap<String, String>();
		outputProperties.put("URI", req.getRequestURI());
		outputProperties.put("WebDavPassword.Page", environmentData.getParameterValue("Http.WebDavPassword.Page"));
		outputProperties.put("SCENARIOID", getScenarioIdentifier());

		out.print (createFilteredHTML (webDavHTTP.getHtmlFooter(), outputProperties));
		out.flush();

		resp.setStatus(HttpServletResponse.SC_OK);
	}

	private String getScenarioIdentifier() {
		return webDavHTTP.getScenarioID();
	}

	/**
	 * Replaces each $(KEY) placeholder whose key is in the map with the HTML-escaped value, or
	 * with nothing when the value is null; placeholders without a matching key stay in the output.
	 * Example: <a href="$(ENTRY.URI)"> with ENTRY.URI a&b gives <a href="a&amp;b">.
	 */
	private String createFilteredHTML(String filter, Map<String,String> props) {
		for (Map.Entry<String, String> entry : props.entrySet()) {
			filter = filter.replace("$("+entry.getKey()+")", entry.getValue() != null ? escapeHtml(entry.getValue()) : "");
		}
		return filter;
	}

	/**
	 * Escapes &, <, >, double quote and single quote, so the values are not read as markup inside
	 * element text or quoted attribute values.
	 */
	private static String escapeHtml(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String strSpaces = "                                                      ";

	/**
	 * Pads shorter strings with spaces to nWidth; a string of nWidth or more keeps nWidth-3
	 * characters plus ..., so non-null results are always nWidth long. At width 15 a size 1024
	 * gains eleven spaces, and a 28-character date at width 28 becomes its first 25 characters and
	 * the dots. strSpaces must hold at least nWidth characters.
	 */
	private static String createFixedWidth(String strItem, int nWidth)
	{
		if(strItem == null)
			return "INTERNAL ERROR: INVALID PARAMETER";
		int nLen = strItem.length();
		if(nLen < nWidth) {
			return strItem + strSpaces.substring(nLen,nWidth);
		} else {
			return strItem.substring(0, nWidth-3) + "...";
		}
	}

	@Override
	public String getCommand() {
		return "GET";
	}

	@Override
	public String getNotifyInfo() {
		return lastCommand;
	}

	@Override
	public WebDavResource getResource() {
		return webDavResource;
	}

	@Override
	public boolean wantNotify () {
		return wantNotify;
	}

}
