package inferno.data2.value;

/**
 * A constant function: f(x) = value for every x.
 */
public class ConstFunction1d implements IFunction1d {
	static final long serialVersionUID = 1L;

	private final double d_value;

	/**
	 * A function whose value is the given constant everywhere.
	 */
	public ConstFunction1d(double value) {
		d_value = value;
	}

	@Override
	public double get(double x) {
		return d_value;
	}

	@Override
	public double getAUC(double from, double to) {
		// Negative when to is below from; for example, the value 2 over [1, 4] gives 6.
		return d_value * (to - from);
	}

	@Override
	public boolean equals(Object o) {
		// Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, matching Double.hashCode.
		return o == this || (o instanceof ConstFunction1d && Double.compare(((ConstFunction1d) o).d_value, d_value) == 0);
	}

	@Override
	public int hashCode() {
		return Double.hashCode(d_value);
	}
}
