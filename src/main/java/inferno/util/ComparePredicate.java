package inferno.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.function.Predicate;

/**
 * Compares a counter value with a fixed threshold.
 */
public class ComparePredicate implements Predicate<BigDecimal>, Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * The comparison operator of a ComparePredicate.
	 */
	public static enum Type {
		LESS,
		LEQUAL,
		EQUAL,
		GREATER,
		GEQUAL;
	}

	private final Type d_type;
	private final BigDecimal d_threshold;

	/**
	 * A test of value (type) threshold.
	 */
	public ComparePredicate(Type type, BigDecimal threshold) {
		d_type = type;
		d_threshold = threshold;
	}

	/**
	 * True when value (type) threshold holds.
	 */
	@Override
	public boolean test(BigDecimal value) {
		throw new UnsupportedOperationException("not written yet");
	}
}
