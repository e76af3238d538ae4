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
		// BigDecimal is immutable, so the threshold cannot change after construction.
		d_threshold = threshold;
	}

	/**
	 * True when value (type) threshold holds.
	 */
	@Override
	public boolean test(BigDecimal value) {
		// compareTo, not equals, so 2.0 and 2 are the same value
		int c = value.compareTo(d_threshold);
		switch (d_type) {
			case LESS:
				return c < 0;
			case LEQUAL:
				return c <= 0;
			case EQUAL:
				// True for 2.00 against 2, though equals would say false.
				return c == 0;
			case GREATER:
				return c > 0;
			case GEQUAL:
				return c >= 0;
			default:
				// Reached only if a type is added without a case here.
				throw new AssertionError(d_type);
		}
	}
}
