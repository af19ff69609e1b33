/* Stand-in for the integration server's business transaction service (host API, not part of the adapters):
 * remembers the transaction ids of each channel in memory. */
package emds.epi.impl.business;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.business.BusinessTransaction;
import emds.epi.decl.server.business.TransactionState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The first check of an id for a channel registers it and answers NEW; every later check of the
 * same id for that channel answers AVAILABLE (already executed).
 */
public class SimpleBusinessTransaction implements BusinessTransaction {

	/** executed ids by channel reference (null key: no channel) */
	private final Map<Reference<?>, Set<String>> executed = new HashMap<>();

	@Override
	public synchronized TransactionState checkBusinessTransaction(Reference<?> channelRef, String transactionId) {
		boolean added = executed.computeIfAbsent(channelRef, r -> new HashSet<>()).add(transactionId);
		return added ? TransactionState.NEW : TransactionState.AVAILABLE;
	}
}
