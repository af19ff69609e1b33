/* Stand-in for the integration server's message API (host API, not part of the adapters): message list search. */
package emds.epi.decl.server.message;

import java.util.Map;

/**
 * Combines two predicates.
 */
public class CompoundPredicate implements SearchPredicate {

	/** How the two predicates are combined. */
	public enum Op {
		AND
	}

	/** Both predicates must match. */
	public static final Op AND = Op.AND;

	private final SearchPredicate left;
	private final SearchPredicate right;

	public CompoundPredicate(SearchPredicate left, Op op, SearchPredicate right) {
		if (left == null || op == null || right == null) {
			throw new IllegalArgumentException("predicates and operator must be set");
		}
		this.left = left;
		this.right = right;
	}

	@Override
	public boolean matches(Map<String, String> properties) {
		// AND is the only operator.
		return left.matches(properties) && right.matches(properties);
	}
}
