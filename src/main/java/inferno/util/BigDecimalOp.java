package inferno.util;

import java.io.Serializable;
import java.math.BigDecimal;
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
		d_operand = operand;
	}

	/**
	 * Returns value (op) operand.
	 */
	@Override
	public BigDecimal apply(BigDecimal value) {
		throw new UnsupportedOperationException("not written yet");
	}
}
