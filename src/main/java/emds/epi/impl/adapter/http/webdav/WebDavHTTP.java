/*
 * Holds the HTML templates and scenario ID used to render WebDAV collection listings; the defaults
 * come from the constants below, and WebDAVIstance.init overwrites all five fields from its
 * configuration. Placeholders written as $(KEY) are substituted by
 * WebDavHeadCommand.createFilteredHTML.
 */
package emds.epi.impl.adapter.http.webdav;

public class WebDavHTTP {
	          /**
	           * Header placeholders: only $(URI) is supplied, set to the request URI.
	           */
	          static final String HTML_HEADER ="<HTML>\n" +
                                  "<HEAD>\n" +
                                  "  <TITLE>Index of $(URI)</TITLE>\n"  +
                                  "</HEAD>\n"  +
                                  "<BODY>\n" +
                                  "<H1>Index of $(URI)</H1>\n" +
                                  "<PRE>\n" +
                                  "Name                                               Last modified                Size              Delete\n\n" +
                                  "<HR>\n";

          /**
           * Filled once per collection member with ENTRY.URI, ENTRY.NAME, ENTRY.DATE and
           * ENTRY.SIZE; the second link appends ?DEL to the member URI.
           */
          static final String HTML_ENTRY ="<A HREF=\"$(ENTRY.URI)\">$(ENTRY.NAME)</A> " +
                                  "$(ENTRY.DATE) " +
                                  "$(ENTRY.SIZE)   "+
		                          "<A HREF=\"$(ENTRY.URI)?DEL\">Delete</A>\n";

          static final String HTML_COLL_ENTRY ="<A HREF=\"$(ENTRY.URI)\">$(ENTRY.NAME)</A>\n";

          static final String HTML_FOOTER ="</PRE>\n" +
                                  "</BODY>\n" +
                                  "</HTML>\n" ;
          /**
           * Scenario ID reported until setScenarioID is called.
           */
          static final String SCENARIO_DEFAULT="N/A";

          private String htmlHeader=HTML_HEADER;
          private String htmlEntry=HTML_ENTRY;
          private String htmlCollEntry=HTML_COLL_ENTRY;
          private String htmlFooter=HTML_FOOTER;
          private String scenarioID=SCENARIO_DEFAULT;

          /**
           * Package-private, so only classes in this package can create it.
           */
          WebDavHTTP() {
        	  
          }

		public String getHtmlHeader() {
			return htmlHeader;
		}

		public void setHtmlHeader(String htmlHeader) {
			this.htmlHeader = htmlHeader;
		}

		public String getHtmlEntry() {
			return htmlEntry;
		}

		public void setHtmlEntry(String htmlEntry) {
			this.htmlEntry = htmlEntry;
		}
		
		public String getHtmlCollEntry() {
			return htmlCollEntry;
		}

		public void setHtmlCollEntry(String htmlCollEntry) {
			this.htmlCollEntry = htmlCollEntry;
		}

		public String getHtmlFooter() {
			return htmlFooter;
		}

		public void setHtmlFooter(String htmlFooter) {
			this.htmlFooter = htmlFooter;
		}

		public String getScenarioID() {
			return scenarioID;
		}

		public void setScenarioID(String scenarioID) {
			this.scenarioID = scenarioID;
		}

}
