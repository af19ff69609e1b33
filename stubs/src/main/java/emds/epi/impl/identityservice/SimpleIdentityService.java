/* Stand-in for the integration server's identity service (host API, not part of the adapters):
 * every strategy name gets its own in-memory high/low id generator. */
package emds.epi.impl.identityservice;

import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Identifier strategies by name ("HILO", "LOCALIDENT", ...), created on first use.
 */
public class SimpleIdentityService implements IdentityService {

	private final Map<String, HiLoStrategy> strategies = new ConcurrentHashMap<>();

	@Override
	public IdentifierStrategy getStrategy(String name) {
		return strategies.computeIfAbsent(name, n -> new HiLoStrategy());
	}

	/**
	 * High/low ids: a high value, taken from the start time so ids differ between runs, times the
	 * block size plus a counter; a new high value is taken when a block is used up.
	 */
	static final class HiLoStrategy implements IdentifierStrategy {

		private static final int BLOCK_SIZE = 1000;

		private long hi = System.currentTimeMillis();
		private int lo;

		@Override
		public synchronized String getStringIdentifier(String context, String prefix) {
			if (lo >= BLOCK_SIZE) {
				hi++;
				lo = 0;
			}
			long id = hi * BLOCK_SIZE + lo++;
			return (prefix != null ? prefix : "") + id;
		}
	}
}
