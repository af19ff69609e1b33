/* Stand-in for the integration server's runtime context handle (host API, not part of the adapters). */
package emds.epi.impl.context;

/**
 * Ends a runtime context. commit, rollback and close may come in any order and more than once:
 * the first of commit/rollback decides the outcome, close without either rolls back, and close
 * releases the context (it is no longer the thread's current one).
 */
public class RuntimeContextHandle {

	/** outcome of the context */
	public enum State {
		OPEN, COMMITTED, ROLLED_BACK
	}

	private final RuntimeContext context;
	private State state = State.OPEN;
	private boolean closed;

	RuntimeContextHandle(RuntimeContext context) {
		this.context = context;
	}

	/** Commits, unless already committed, rolled back or closed. */
	public synchronized void commit() {
		if (!closed && state == State.OPEN) {
			state = State.COMMITTED;
		}
	}

	/** Rolls back, unless already committed, rolled back or closed. */
	public synchronized void rollback() {
		if (!closed && state == State.OPEN) {
			state = State.ROLLED_BACK;
		}
	}

	/** Rolls back an open context and releases it; a second close does nothing. */
	public synchronized void close() {
		if (closed) {
			return;
		}
		if (state == State.OPEN) {
			state = State.ROLLED_BACK;
		}
		closed = true;
		context.release();
	}

	public synchronized State getState() {
		return state;
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	@Override
	public String toString() {
		return "RuntimeContextHandle[" + getState() + (isClosed() ? ", closed" : "") + "]";
	}
}
