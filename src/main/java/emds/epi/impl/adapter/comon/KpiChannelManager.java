package emds.epi.impl.adapter.comon;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key performance indicators of one channel: invocations started, succeeded and failed, the
 * number currently running, processing times and the times of the last invocation and error.
 * Thread-safe; a start is paired with the next ok/err on the same thread.
 */
public class KpiChannelManager {

	/**
	 * name of the channel the counters belong to
	 */
	private final String channelName;

	/**
	 * start time (ns) of the invocation running on the current thread
	 */
	private final ThreadLocal<Long> startTime = new ThreadLocal<>();

	private long started;
	private long succeeded;
	private long failed;
	private long running;

	private long timedCount;
	private long totalNanos;
	private long minNanos = -1;
	private long maxNanos;

	private Date lastInvocation;
	private Date lastError;
	private Date resetAt = new Date();

	/**
	 * @param channelName
	 *            name of the channel
	 */
	public KpiChannelManager(String channelName) {
		this.channelName = channelName;
	}

	/**
	 * An invocation starts on the current thread. A start left open by an earlier invocation of
	 * this thread is overwritten.
	 */
	public void onInvocationStart() {
		startTime.set(System.nanoTime());
		synchronized (this) {
			started++;
			running++;
			lastInvocation = new Date();
		}
	}

	/**
	 * The invocation of the current thread ended successfully.
	 */
	public void onInvocationOk() {
		long duration = takeDuration();
		synchronized (this) {
			succeeded++;
			endRunning(duration);
		}
	}

	/**
	 * The invocation of the current thread failed.
	 */
	public void onInvocationErr() {
		long duration = takeDuration();
		synchronized (this) {
			failed++;
			lastError = new Date();
			endRunning(duration);
		}
	}

	/**
	 * Zeroes all counters and times.
	 */
	public synchronized void onResetChannel() {
		started = 0;
		succeeded = 0;
		failed = 0;
		running = 0;
		timedCount = 0;
		totalNanos = 0;
		minNanos = -1;
		maxNanos = 0;
		lastInvocation = null;
		lastError = null;
		resetAt = new Date();
		// starts of invocations still running are not counted after the reset
		startTime.remove();
	}

	/**
	 * @return duration in ns of the invocation of this thread, -1 if no start is known
	 */
	private long takeDuration() {
		Long start = startTime.get();
		startTime.remove();
		return start == null ? -1 : System.nanoTime() - start;
	}

	private void endRunning(long duration) {
		if (running > 0) {
			running--;
		}
		if (duration >= 0) {
			timedCount++;
			totalNanos += duration;
			if (minNanos < 0 || duration < minNanos) {
				minNanos = duration;
			}
			if (duration > maxNanos) {
				maxNanos = duration;
			}
		}
	}

	/**
	 * @return average processing time in ms, 0 if none was measured
	 */
	public synchronized double getAverageMillis() {
		return timedCount == 0 ? 0 : totalNanos / 1e6 / timedCount;
	}

	/**
	 * @return shortest processing time in ms, 0 if none was measured
	 */
	public synchronized double getMinMillis() {
		return minNanos < 0 ? 0 : minNanos / 1e6;
	}

	/**
	 * @return longest processing time in ms
	 */
	public synchronized double getMaxMillis() {
		return maxNanos / 1e6;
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
		kpi.put("Processing time count", timedCount);
		kpi.put("Processing time total (ms)", totalNanos / 1e6);
		kpi.put("Processing time min (ms)", getMinMillis());
		kpi.put("Processing time max (ms)", getMaxMillis());
		kpi.put("Processing time avg (ms)", getAverageMillis());
		kpi.put("Last invocation", lastInvocation);
		kpi.put("Last error", lastError);
		kpi.put("Counting since", resetAt);
		return kpi;
	}

	@Override
	public String toString() {
		return "KPI[" + channelName + "] " + getSnapshot();
	}
}
