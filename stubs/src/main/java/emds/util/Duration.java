/* Stand-in for the integration server's duration value (host API, not part of the adapters):
 * an amount of a TimeUnit, kept in persisted channel configurations. */
package emds.util;

import java.io.Serializable;

/** An amount of time, e.g. 15 seconds. */
public class Duration implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long amount;

	private final TimeUnit unit;

	public Duration(long amount, TimeUnit unit) {
		this.amount = amount;
		this.unit = unit != null ? unit : TimeUnit.MILLISECOND;
	}

	/** Copy constructor. */
	public Duration(Duration other) {
		this(other.amount, other.unit);
	}

	public long getAmount() {
		return amount;
	}

	public TimeUnit getUnit() {
		return unit;
	}

	/** The duration in milliseconds. */
	public long getMillis() {
		return amount * unit.getMillis();
	}

	/** The duration in milliseconds, capped to the int range (for URLConnection timeouts). */
	public int getMillisInt() {
		long ms = getMillis();
		return ms > Integer.MAX_VALUE ? Integer.MAX_VALUE : (ms < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int)ms);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Duration && ((Duration)o).getMillis() == getMillis();
	}

	@Override
	public int hashCode() {
		return Long.hashCode(getMillis());
	}

	@Override
	public String toString() {
		return amount + " " + unit.name().toLowerCase() + (amount == 1 ? "" : "s");
	}
}
