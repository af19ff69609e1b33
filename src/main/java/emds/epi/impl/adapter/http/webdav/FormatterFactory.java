/*
 * Picks a property formatter by property name and client agent, returning one of three shared
 * instances. Date properties get the RFC 1123 formatter only when the agent contains Microsoft and
 * otherwise fall to the default; resourcetype always gets the collection formatter.
 */
package emds.epi.impl.adapter.http.webdav;

public class FormatterFactory {

	private static PropertyFromatter defaultFormatter = new DefaultFormatter();
	private static PropertyFromatter collectionFormatter = new CollectionFormatter();
	private static PropertyFromatter msDateFormatter = new MSDateFromatter();

	public static PropertyFromatter getFormatter (String name, String agent) {

		if (name.equals ("getlastmodified") || name.equals ("creationdate") ||
			name.equals ("lastaccessed"))
		{
			if (agent != null && agent.contains("Microsoft")) {
				return msDateFormatter;
			}
		}
		else
			if (name.equals("resourcetype")) {
				return collectionFormatter;
			}
		return defaultFormatter;
	}

}
