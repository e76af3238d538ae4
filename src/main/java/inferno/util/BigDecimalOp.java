package inferno.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.function.UnaryOperator;

/**
 * An arithmetic change of a counter value: value (op) operand.
 */
public class BigDecimalOp implements UnaryOperator<BigDecimal>, Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * The operation of a BigDecimalOp.
	 */
	public static enum Type {
		ADD,
		SUBTRACT,
		MULTIPLY,
		DIVIDE;
	}

	private final Type d_type;
	private final BigDecimal d_operand;

	/**
	 * An operation of the given type with the given right-hand operand.
	 */
	public BigDecimalOp(Type type, BigDecimal operand) {
		d_type = type;
		// BigDecimal is immutable, so keeping the operand as given needs no copy.
		d_operand = operand;
	}

	/**
	 * Returns value (op) operand.
	 */
	@Override
	public BigDecimal apply(BigDecimal value) {
		switch (d_type) {
			case ADD:
				// Add, subtract and multiply are exact, so the scale can grow: 1.5 × 1.25 = 1.875.
				return value.add(d_operand);
			case SUBTRACT:
				return value.subtract(d_operand);
			case MULTIPLY:
				return value.multiply(d_operand);
			// A zero operand throws ArithmeticException.
			case DIVIDE:
				// rounded to 16 digits, since a quotient such as 1/3 has no exact decimal
				return value.divide(d_operand, MathContext.DECIMAL64);
			default:
				// Reached only if a type is added without a case here.
				throw new AssertionError(d_type);
		}
	}
}
