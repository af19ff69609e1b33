/* Stand-in for the integration server's time unit (host API, not part of the adapters). */
package emds.util;

/** Units of a {@link Duration}, each with its length in milliseconds. */
public enum TimeUnit {
	MILLISECOND(1L),
	SECOND(1000L),
	MINUTE(60_000L),
	HOUR(3_600_000L),
	DAY(86_400_000L);

	private final long millis;

	TimeUnit(long millis) {
		this.millis = millis;
	}

	/** Length of one unit in milliseconds. */
	public long getMillis() {
		return millis;
	}
}
