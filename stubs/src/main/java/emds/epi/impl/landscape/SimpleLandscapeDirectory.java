/* Stand-in for the integration server's landscape directory (host API, not part of the adapters):
 * URL entries by reference, kept in memory; local overwrites live in the current runtime context. */
package emds.epi.impl.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.impl.context.RuntimeContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory LandscapeDirectory. An entry is found by its reference, or else by the scenario id and
 * element id of the reference. overwriteEntryLocal keeps the overwrite in the thread's current
 * runtime context (dropped when it closes); without an open context it is kept for the thread
 * until the next overwrite of that entry.
 */
public class SimpleLandscapeDirectory implements LandscapeDirectory {

	private static final String OVERWRITES = "_LANDSCAPE_OVERWRITES_";

	private final Map<Reference<URLData>, URLData> entries = new ConcurrentHashMap<>();

	/** overwrites of threads that have no open runtime context */
	private final ThreadLocal<Map<Reference<?>, URLData>> threadOverwrites = ThreadLocal.withInitial(HashMap::new);

	/**
	 * Adds (or replaces) the entry of the reference.
	 */
	public void addEntry(Reference<URLData> ref, URLData entry) {
		entries.put(ref, entry);
	}

	/**
	 * Adds (or replaces) the entry of the reference with this URL and no proxy.
	 */
	public URLData addURL(Reference<URLData> ref, String url) throws MalformedURLException {
		URLData entry = new URLData(ref.getProcessScenarioID(), ref.getID(), new URL(url));
		addEntry(ref, entry);
		return entry;
	}

	/**
	 * @return the stored entry (without local overwrites), null if there is none
	 */
	public URLData getStoredEntry(Reference<URLData> ref) {
		if (ref == null) {
			return null;
		}
		URLData entry = entries.get(ref);
		if (entry == null) {
			for (Map.Entry<Reference<URLData>, URLData> e : entries.entrySet()) {
				Reference<URLData> r = e.getKey();
				if (ref.getID() >= 0 && ref.getID() == r.getID() && equal(ref.getProcessScenarioID(), r.getProcessScenarioID())) {
					return e.getValue();
				}
			}
		}
		return entry;
	}

	@Override
	public <T> T getConnectionFactory(Reference<URLData> ref, Class<T> type) throws EpiBaseException {
		if (ref == null) {
			throw new TechnicalException("no landscape entry given", false);
		}
		if (getStoredEntry(ref) == null) {
			throw new TechnicalException("landscape entry not found: " + ref, false);
		}
		Factory factory = new Factory(ref);
		if (type != null && !type.isInstance(factory)) {
			throw new TechnicalException("unsupported connection factory type " + type.getName(), false);
		}
		@SuppressWarnings("unchecked")
		T result = (T) factory;
		return result;
	}

	@SuppressWarnings("unchecked")
	private Map<Reference<?>, URLData> overwrites(boolean create) {
		RuntimeContext context = RuntimeContext.currentContext();
		if (context == null) {
			return threadOverwrites.get();
		}
		Map<Reference<?>, URLData> map = (Map<Reference<?>, URLData>) context.getContextObject(OVERWRITES, Map.class);
		if (map == null && create) {
			map = new ConcurrentHashMap<>();
			context.setContextObject(OVERWRITES, map);
		}
		return map;
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Factory of one entry. */
	private final class Factory implements ConnectionFactory {

		private final Reference<URLData> ref;

		Factory(Reference<URLData> ref) {
			this.ref = ref;
		}

		@Override
		public Object getEntry() throws EpiBaseException {
			Map<Reference<?>, URLData> local = overwrites(false);
			URLData entry = local != null ? local.get(ref) : null;
			if (entry == null) {
				entry = getStoredEntry(ref);
			}
			if (entry == null) {
				throw new TechnicalException("landscape entry not found: " + ref, false);
			}
			return entry;
		}

		@Override
		public void overwriteEntryLocal(URLData entry) {
			Map<Reference<?>, URLData> local = overwrites(true);
			if (entry == null) {
				local.remove(ref);
			} else {
				local.put(ref, entry);
			}
		}
	}
}
