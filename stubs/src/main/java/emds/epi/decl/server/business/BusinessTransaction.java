/* Stand-in for the integration server's business transaction service (host API, not part of the adapters). */
package emds.epi.decl.server.business;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;

/**
 * Keeps track of executed business transactions (service "BusinessTransaction"), so that a
 * resent request is recognised.
 */
public interface BusinessTransaction {

	/**
	 * Checks the transaction id of a channel and registers it when it is new.
	 *
	 * @return AVAILABLE when the id was already executed, NEW otherwise
	 */
	TransactionState checkBusinessTransaction(Reference<?> channelRef, String transactionId) throws EpiBaseException;
}
