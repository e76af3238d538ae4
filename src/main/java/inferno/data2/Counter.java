package inferno.data2;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A shared numeric counter from the [counters] section, tested and changed by goals.
 */
public class Counter implements Serializable {
	private static final long serialVersionUID = 1L;

	private BigDecimal d_value;

	/** Makes a counter that starts at this value. */
	public Counter(double initialValue) {
		// valueOf goes through the decimal string form, so 0.1 becomes exactly 0.1, not its binary
		// expansion.
		d_value = BigDecimal.valueOf(initialValue);
	}

	/** The current value. */
	public synchronized BigDecimal getValue() {
		// BigDecimal is immutable, so callers cannot change the counter through the returned
		// value.
		return d_value;
	}

	/** Sets the value (CHANGE_COUNTER goals). */
	public synchronized void setValue(BigDecimal value) {
		d_value = value;
	}
}
