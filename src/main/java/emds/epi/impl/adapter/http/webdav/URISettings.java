/*
 * Declares three constants, DEFAULT, SCENARIONAME and COLLECTIONNAME, with no behavior attached.
 */
package emds.epi.impl.adapter.http.webdav;

public enum URISettings
{
	DEFAULT,
	SCENARIONAME,
	COLLECTIONNAME
}
