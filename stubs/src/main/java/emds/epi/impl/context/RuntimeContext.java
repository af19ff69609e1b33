/* Stand-in for the integration server's runtime context (host API, not part of the adapters):
 * the unit of work of the current thread, holding its quality of service and context objects. */
package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.communicationengine.IPersistenceContext;

import java.io.Serializable;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Runtime context of a thread. createContext opens a new context and makes it the thread's
 * current one until its handle is closed; contexts nest, so a context can be opened while an
 * earlier one is still open (and owned elsewhere).
 */
public class RuntimeContext {

	/** key of the IPersistenceContext context object */
	public static final String PERSISTENCE_CONTEXT = "_PERSISTENCE_CONTEXT_";

	/** open contexts of each thread, the current one first */
	private static final ThreadLocal<Deque<RuntimeContext>> OPEN = ThreadLocal.withInitial(ConcurrentLinkedDeque::new);

	private final QualityOfService qualityOfService;
	private final Map<String, Object> contextObjects = new ConcurrentHashMap<>();
	/** the thread stack the context is bound to, null for a context that is not bound */
	private Deque<RuntimeContext> owner;

	private RuntimeContext(QualityOfService qos) {
		this.qualityOfService = qos != null ? qos : QualityOfService.VOLATILE;
	}

	/**
	 * Opens a VOLATILE context as the thread's current one.
	 *
	 * @param flag not interpreted by the stand-in
	 */
	public static RuntimeContextHandle createContext(boolean flag) {
		return createContext(flag, QualityOfService.VOLATILE);
	}

	/**
	 * Opens a context with the QoS as the thread's current one.
	 *
	 * @param flag not interpreted by the stand-in
	 * @return the handle that commits, rolls back and closes it
	 */
	public static RuntimeContextHandle createContext(boolean flag, QualityOfService qos) {
		RuntimeContext context = new RuntimeContext(qos);
		Deque<RuntimeContext> open = OPEN.get();
		context.owner = open;
		open.addFirst(context);
		return new RuntimeContextHandle(context);
	}

	/**
	 * @return the current context of the thread; without an open one a fresh, unbound VOLATILE
	 *         context (so nothing leaks from one call to the next)
	 */
	public static RuntimeContext obtainContext() {
		RuntimeContext current = currentContext();
		return current != null ? current : new RuntimeContext(QualityOfService.VOLATILE);
	}

	/**
	 * @return the current open context of the thread, null when there is none
	 */
	public static RuntimeContext currentContext() {
		return OPEN.get().peekFirst();
	}

	/**
	 * Returns a context object. "_PERSISTENCE_CONTEXT_" is created on first use.
	 *
	 * @param type the expected type
	 * @return the object, null when there is none
	 */
	public Object getContextObject(String key, Class<?> type) {
		if (PERSISTENCE_CONTEXT.equals(key)) {
			return contextObjects.computeIfAbsent(key, k -> new SimplePersistenceContext());
		}
		Object value = contextObjects.get(key);
		return value != null && type != null && !type.isInstance(value) ? null : value;
	}

	/**
	 * Sets (value null: removes) a context object.
	 */
	public void setContextObject(String key, Object value) {
		if (value == null) {
			contextObjects.remove(key);
		} else {
			contextObjects.put(key, value);
		}
	}

	public QualityOfService getQualityOfService() {
		return qualityOfService;
	}

	/** Unbinds the context from its thread and drops its objects. */
	void release() {
		Deque<RuntimeContext> open = owner;
		if (open != null) {
			open.remove(this);
			owner = null;
		}
		contextObjects.clear();
	}

	@Override
	public String toString() {
		return "RuntimeContext[" + qualityOfService + ", " + contextObjects.keySet() + "]";
	}

	/**
	 * Keeps one object of a call (e.g. the inter-link transaction id) for its retries.
	 */
	static final class SimplePersistenceContext implements IPersistenceContext {

		private Serializable object;
		private boolean stored;

		@Override
		public synchronized boolean hasContextObject() {
			return stored;
		}

		@Override
		public synchronized Object loadContextObject() {
			return object;
		}

		@Override
		public synchronized void persistContextObject(Serializable object) {
			this.object = object;
			this.stored = true;
		}
	}
}
