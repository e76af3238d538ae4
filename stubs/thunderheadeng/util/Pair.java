/*
 * Stand-in for the maker's utility library class thunderheadeng.util.Pair: a small working
 * replacement with only the members this project calls.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * An immutable pair, equal to another pair when both parts are equal.
 */
public class Pair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The first value. */
	public final A v1;
	/** The second value. */
	public final B v2;

	/**
	 * Builds the pair.
	 */
	public Pair(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Pair)) return false;
		Pair<?, ?> that = (Pair<?, ?>) o;
		return Objects.equals(v1, that.v1) && Objects.equals(v2, that.v2);
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(v1) + Objects.hashCode(v2);
	}

	@Override
	public String toString() {
		return "(" + v1 + ", " + v2 + ")";
	}
}
