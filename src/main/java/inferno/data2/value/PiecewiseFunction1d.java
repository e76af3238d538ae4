package inferno.data2.value;

import java.util.Arrays;

/**
 * A piecewise-linear function through the points (x[i], y[i]). Outside the x range it extrapolates
 * the end segments when extrapolate is set.
 */
public class PiecewiseFunction1d implements IFunction1d {
	static final long serialVersionUID = 1L;

	/** Breakpoint abscissas, same length as y. */
	public final double[] x;
	/** Breakpoint values. */
	public final double[] y;
	private final boolean d_extrapolate;

	/**
	 * A function through the points (x[i], y[i]).
	 */
	public PiecewiseFunction1d(double[] x, double[] y, boolean extrapolate) {
		// The arrays are kept, not copied; x must be ascending for get and getAUC, and equals and
		// hashCode read their current contents.
		this.x = x;
		this.y = y;
		d_extrapolate = extrapolate;
	}

	/**
	 * Builds a function from alternating x, y values.
	 */
	public static PiecewiseFunction1d newFunction(boolean extrapolate, double... xy) {
		// An odd count drops the last value: (0, 1, 2, 3, 4) gives the points (0, 1) and (2, 3).
		double[] xs = new double[xy.length / 2];
		double[] ys = new double[xy.length / 2];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = xy[2 * i];
			ys[i] = xy[2 * i + 1];
		}
		return new PiecewiseFunction1d(xs, ys, extrapolate);
	}

	/**
	 * Linear between the points. Outside them the end value holds, or the end segment continues
	 * when extrapolating. No points give 0.
	 */
	@Override
	public double get(double x) {
		int n = this.x.length;
		if (n == 0) {
			return 0;
		}
		if (n == 1) {
			return y[0];
		}
		if (x <= this.x[0]) {
			// Points (0, 0) and (10, 5): get(-2) is -1 when extrapolating, else 0.
			return d_extrapolate ? lerp(0, x) : y[0];
		}
		if (x >= this.x[n - 1]) {
			return d_extrapolate ? lerp(n - 2, x) : y[n - 1];
		}
		// binarySearch needs x ascending; at a repeated x it may return any of the equal entries.
		int i = Arrays.binarySearch(this.x, x);
		if (i >= 0) {
			return y[i];
		}
		// x lies between points ins-1 and ins
		int ins = -i - 1;
		// For a missing x, binarySearch returns -(insertion point) - 1; an insertion point of 3
		// means x lies between x[2] and x[3].
		return lerp(ins - 1, x);
	}

	/**
	 * The value at x on the line through points i and i+1.
	 */
	private double lerp(int i, double x) {
		double dx = this.x[i + 1] - this.x[i];
		// A zero-width piece is a step; the later point's value is used, which also avoids
		// dividing by zero.
		if (dx == 0) {
			return y[i + 1];
		}
		return y[i] + (y[i + 1] - y[i]) * (x - this.x[i]) / dx;
	}

	/**
	 * The integral from from to to (negative when to is below from), exact for the linear pieces,
	 * the steps at repeated x values and the ends as {@link #get(double)} gives them.
	 */
	@Override
	public double getAUC(double from, double to) {
		if (to < from) {
			// Swapping the limits and negating keeps the loop below working only on from <= to.
			return -getAUC(to, from);
		}
		double sum = 0;
		double a = from;
		double fa = get(a);
		for (int i = 0; i < x.length; i++) {
			// Points (0, 0), (2, 2), (2, 4), (4, 4) over [0, 4]: the trapezoids are 2 on [0, 2]
			// and 8 on [2, 4], 10 in all, with the step at x = 2 from 2 to 4.
			if (x[i] > a && x[i] <= to) {
				// at a repeated x (a step) the piece before it ends at the first point's value
				sum += 0.5 * (fa + y[i]) * (x[i] - a);
				a = x[i];
			}
			if (x[i] == a) {
				// and the piece after it starts at the last point's value
				fa = y[i];
			}
		}
		// The last piece runs from the last breakpoint passed up to to; beyond the points, get
		// gives the held end value or the extended line, so this trapezoid is exact too.
		sum += 0.5 * (fa + get(to)) * (to - a);
		return sum;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof PiecewiseFunction1d)) {
			return false;
		}
		PiecewiseFunction1d that = (PiecewiseFunction1d) o;
		return d_extrapolate == that.d_extrapolate && Arrays.equals(x, that.x) && Arrays.equals(y, that.y);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal functions hash alike.
		return 31 * (31 * Arrays.hashCode(x) + Arrays.hashCode(y)) + Boolean.hashCode(d_extrapolate);
	}
}
