/*
 * Writes one named property, whose value may be null, into a multistatus response.
 */
package emds.epi.impl.adapter.http.webdav;

public interface PropertyFromatter {
	public void formatProperty(MultiStatusResponse response,String propertyName,String value);
}
