/*
 * Declares an empty class with no members.
 */
package emds.epi.impl.adapter.http.webdav;

public class WebDavMasterProcessor {
	
}
