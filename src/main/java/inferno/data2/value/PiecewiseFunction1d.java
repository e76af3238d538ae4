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
		this.x = x;
		this.y = y;
		d_extrapolate = extrapolate;
	}

	/**
	 * Builds a function from alternating x, y values.
	 */
	public static PiecewiseFunction1d newFunction(boolean extrapolate, double... xy) {
		double[] xs = new double[xy.length / 2];
		double[] ys = new double[xy.length / 2];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = xy[2 * i];
			ys[i] = xy[2 * i + 1];
		}
		return new PiecewiseFunction1d(xs, ys, extrapolate);
	}

	@Override
	public double get(double x) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public double getAUC(double from, double to) {
		throw new UnsupportedOperationException("not written yet");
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
		return 31 * (31 * Arrays.hashCode(x) + Arrays.hashCode(y)) + Boolean.hashCode(d_extrapolate);
	}
}
