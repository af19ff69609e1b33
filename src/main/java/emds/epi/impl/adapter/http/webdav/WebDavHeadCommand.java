/*
 * Answers a WebDAV HEAD-style request for one resource using the templates held in WebDavHTTP.
 * execute branches three ways: a collection is rendered as header, one line per child and footer
 * through createFilteredHTML, with escaped values and fixed-width columns; an existing file gets
 * download headers and no body; anything else gets 404. wantNotify stays false because its field
 * is never assigned here.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class WebDavHeadCommand implements WebDavCommand {

	private HttpServletRequest  req;
	private HttpServletResponse resp;
	
	private WebDavHTTP   configuration;
	private WebDavResource webDavResource;
	private String basePath;
	private boolean wantNotify;

    // width of entries
    static final int NAME_LENGTH=50;
    static final int DATE_LENGTH=28;
    static final int SIZE_LENGTH=15;

	public WebDavHeadCommand (String basePath,WebDavResource webDavResource,HttpServletRequest req,HttpServletResponse resp,WebDavHTTP configuration) {
		this.basePath=basePath;
		this.webDavResource=webDavResource;
		this.req=req;
		this.resp=resp;
		this.configuration=configuration;
	}

	@Override
	public void prepareCommand() throws SAXException, IOException { 		
	}

	@Override
	public void execute() throws IOException, EpiBaseException {
        String stURI=req.getRequestURI();
		if (webDavResource.isCollection()) {
			// A request URI without a trailing slash, such as /dav/docs, makes entry links
			// absolute (basePath + "/" + name), since relative names would resolve against the
			// parent; /dav/docs/ keeps plain names.
			createCollectionList(req,resp,!stURI.endsWith("/"));
		} else if (webDavResource.isExisting()) {
			Map<String,String> props=webDavResource.getProperties();
	        resp.setHeader("Content-Disposition","attachment; filename="+props.get("NAME"));
	        resp.setContentType(props.get("TYPE"));
	        // SIZE must hold a decimal int; a missing or non-numeric value makes parseInt throw
	        // NumberFormatException.
	        resp.setContentLength(Integer.parseInt(props.get("SIZE")));
	        resp.setHeader("Last-modified",props.get("getlastmodified"));
		} else {
		   // Return a not found document
           resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private void createCollectionList(HttpServletRequest req,HttpServletResponse resp,boolean appendContextPath) throws EpiBaseException {

		try {
			Map<String,String> outputProperties=new HashMap<String,String>();

            // Get the output stream
            ServletOutputStream out=resp.getOutputStream();
        
            // First we write the head section
            resp.setContentType("text/html");
            outputProperties.put("URI",req.getRequestURI());
            out.print(createFilteredHTML(configuration.getHtmlHeader(),outputProperties));

            // Now we write the entries of the collection
		    for (WebDavResource entry : webDavResource.getCollection()) {
		    	// The entry's own property map is reused, so besides the ENTRY.* keys added below,
		    	// raw properties such as NAME or DATE also work as placeholders.
		    	outputProperties=entry.getProperties();

                outputProperties.put("ENTRY.NAME",createFixedWidth(outputProperties.get("NAME"), NAME_LENGTH));
                outputProperties.put("ENTRY.DATE",createFixedWidth(outputProperties.get("DATE"), DATE_LENGTH));
                outputProperties.put("ENTRY.SIZE",createFixedWidth(outputProperties.get("SIZE"), SIZE_LENGTH));

                if ( appendContextPath )
                  outputProperties.put("ENTRY.URI",basePath + "/"+outputProperties.get("NAME"));
                else
                  outputProperties.put("ENTRY.URI",outputProperties.get("NAME"));

                outputProperties.put("ENTRY.KEY",outputProperties.get("NAME"));

                out.print(createFilteredHTML(configuration.getHtmlEntry(),outputProperties));
		    }

            // Now we write the footer of the collection
            outputProperties=new HashMap<String,String>();
            // The footer gets a fresh map holding only URI.
            outputProperties.put("URI",req.getRequestURI());
            out.print(createFilteredHTML(configuration.getHtmlFooter(),outputProperties));

            // Format the page and return it to the client
            out.flush();
            resp.setStatus(HttpServletResponse.SC_OK);

		} catch (IOException e) {
			throw new TechnicalException("failed to create WebDAV entry list",e,true);
		}
	}

    /**
     * Replaces each $(key) with the escaped value, one key at a time; placeholders without a key
     * stay verbatim, and a null value is rejected by String.replace.
     */
    private String createFilteredHTML(String filter,Map<String,String> props) {
    	for (Map.Entry<String,String> entry : props.entrySet()) {
    		filter=filter.replace("$("+entry.getKey()+")",escapeHtml(entry.getValue()));
    	}
    	return filter;
    }

    // escape values before they are placed into the HTML templates
    private static String escapeHtml(String value) {
    	if (value==null) return null;
    	// & is replaced first so the entities added afterwards are not escaped again: a<b becomes
    	// a&lt;b, not a&amp;lt;b.
    	return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
    }

    private static String  strSpaces="                                                      ";


    private static String createFixedWidth(String strItem,int nWidth)
    {
      if (strItem==null) return "INTERNAL ERROR: INVALID PARAMETER";
      int nLen=strItem.length();
      // With width 50, a 10-character name gets 40 spaces; a name of 50 or more characters becomes
      // its first 47 plus "...", so the column is exactly 50 wide.
      if (nLen<nWidth)
        return strItem+strSpaces.substring(nLen,nWidth);
      else
        return strItem.substring(0,nWidth-3)+"...";
    }
	
	@Override
	public String getCommand() {
		return "GET";
	}
	
	@Override
	public WebDavResource getResource() {
		return this.webDavResource;
	}

	@Override
	public boolean wantNotify() {
		return wantNotify;
	}


	@Override
	public String getNotifyInfo() {
		return "HEAD";
	}

}
