package emds.epi.impl.adapter.comon;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key performance indicators of one channel: invocations started, succeeded and failed, the
 * number currently running and the times of the last invocation and error. Thread-safe.
 */
public class KpiChannelManager {

	private long started;
	private long succeeded;
	private long failed;
	private long running;

	private Date lastInvocation;
	private Date lastError;
	private Date resetAt = new Date();

	/**
	 * An invocation starts.
	 */
	public synchronized void onInvocationStart() {
		started++;
		running++;
		lastInvocation = new Date();
	}

	/**
	 * An invocation ended successfully.
	 */
	public synchronized void onInvocationOk() {
		succeeded++;
		endRunning();
	}

	/**
	 * An invocation failed.
	 */
	public synchronized void onInvocationErr() {
		failed++;
		lastError = new Date();
		endRunning();
	}

	/**
	 * Zeroes all counters and times.
	 */
	public synchronized void onResetChannel() {
		started = 0;
		succeeded = 0;
		failed = 0;
		running = 0;
		lastInvocation = null;
		lastError = null;
		resetAt = new Date();
	}

	private void endRunning() {
		if (running > 0) {
			running--;
		}
	}

	/**
	 * @return all indicators by name, in a fixed order
	 */
	public synchronized Map<String, Object> getSnapshot() {
		Map<String, Object> kpi = new LinkedHashMap<>();
		kpi.put("Invocations", started);
		kpi.put("Successful", succeeded);
		kpi.put("Erroneous", failed);
		kpi.put("Running", running);
		kpi.put("Last invocation", lastInvocation);
		kpi.put("Last error", lastError);
		kpi.put("Counting since", resetAt);
		return kpi;
	}
}
