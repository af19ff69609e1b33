/* Stand-in for the integration server's type helper (host API, not part of the adapters). */
package emds.util.type;

import emds.util.type.Parameter.UsagePattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Static helpers for parameter lists and usage patterns. */
public final class TypeHelper {

	/** Parameters read from the caller: INPUT and IN_OUT. */
	public static final Set<UsagePattern> INPUT_FILTER = Collections.unmodifiableSet(EnumSet.of(UsagePattern.INPUT, UsagePattern.IN_OUT));

	/** Parameters returned to the caller: OUTPUT and IN_OUT. */
	public static final Set<UsagePattern> OUTPUT_FILTER = Collections.unmodifiableSet(EnumSet.of(UsagePattern.OUTPUT, UsagePattern.IN_OUT));

	private TypeHelper() {
	}

	/**
	 * Returns the parameters whose usage pattern is in the filter, in list order.
	 *
	 * @param params the parameters, may be null (gives an empty list)
	 * @param filter the accepted usage patterns
	 * @param copy true to return copies, false to return the parameters themselves
	 * @return a new, never null list
	 */
	public static List<Parameter> filterParameters(List<Parameter> params, Set<UsagePattern> filter, boolean copy) {
		List<Parameter> result = new ArrayList<>();
		if (params == null) {
			return result;
		}
		for (Parameter p : params) {
			if (p != null && p.getUsagePattern() != null && filter.contains(p.getUsagePattern())) {
				result.add(copy ? new Parameter(p) : p);
			}
		}
		return result;
	}

	/** A deep copy of the list (each parameter copied); null gives null. */
	public static List<Parameter> cloneParameterList(List<Parameter> list) {
		if (list == null) {
			return null;
		}
		List<Parameter> result = new ArrayList<>(list.size());
		for (Parameter p : list) {
			result.add(p != null ? new Parameter(p) : null);
		}
		return result;
	}

	/** IN_OUT, INPUT, OUTPUT or (neither) null. */
	public static UsagePattern getUsagePattern(boolean input, boolean output) {
		if (input && output) {
			return UsagePattern.IN_OUT;
		}
		if (input) {
			return UsagePattern.INPUT;
		}
		if (output) {
			return UsagePattern.OUTPUT;
		}
		return null;
	}
}
