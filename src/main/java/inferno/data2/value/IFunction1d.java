package inferno.data2.value;

import java.io.Serializable;

/**
 * A function of one real variable, such as a speed-density curve, a slope speed curve or a source
 * flow rate over time. Functions are compared by value, so they can be used as map keys.
 */
public interface IFunction1d extends Serializable {

	/**
	 * The value of the function at x.
	 */
	public abstract double get(double x);

	/**
	 * The area under the curve between from and to.
	 */
	public abstract double getAUC(double from, double to);

	/**
	 * Functions are equal when they have the same values everywhere.
	 */
	@Override
	public abstract boolean equals(Object o);

	/**
	 * A hash consistent with equals.
	 */
	@Override
	public abstract int hashCode();
}
