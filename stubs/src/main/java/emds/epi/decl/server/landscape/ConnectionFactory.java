/* Stand-in for the integration server's landscape connection factory (host API, not part of the adapters). */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.landscape.entries.URLData;

/**
 * Gives access to one landscape entry.
 */
public interface ConnectionFactory {

	/**
	 * @return the entry (a URLData), with a local overwrite of the current call if there is one
	 */
	Object getEntry() throws EpiBaseException;

	/**
	 * Overwrites the entry for the current call only (nothing is stored in the landscape).
	 */
	void overwriteEntryLocal(URLData entry) throws EpiBaseException;
}
