/* Stand-in for the integration server's landscape directory (host API, not part of the adapters). */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.URLData;

/**
 * Directory of the landscape entries (service "LandscapeDirectory").
 */
public interface LandscapeDirectory {

	/**
	 * @param ref the landscape entry
	 * @param type the factory type wanted (ConnectionFactory.class)
	 * @return the factory, never null
	 * @throws EpiBaseException when there is no such entry
	 */
	<T> T getConnectionFactory(Reference<URLData> ref, Class<T> type) throws EpiBaseException;
}
