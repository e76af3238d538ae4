package inferno.io.fdsout;

import java.io.IOException;
import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * Queries a DataFinder for the values of quantities at points and times.
 */
public class DataInquisitor implements Serializable {
	static final long serialVersionUID = 1L;

	private final DataFinder d_finder;

	/**
	 * An inquisitor on the given finder's data.
	 */
	public DataInquisitor(DataFinder finder) {
		d_finder = finder;
	}

	/**
	 * All quantities the data offers.
	 */
	public DataFinder.Quantity[] getQuantities() {
		return d_finder.getQuantities();
	}

	/**
	 * The time of the last data frame (negative infinity without frames).
	 */
	public double getEndTime() {
		double[] times = d_finder.getTimes();
		return times.length == 0 ? Double.NEGATIVE_INFINITY : times[times.length - 1];
	}

	/**
	 * The value of q at p and time t, linear in time between the two frames around t and held
	 * at the first and last frames; NaN where there is no data.
	 */
	public double getValue(DataFinder.Quantity q, Point3d p, double t) throws IOException {
		double[] times = d_finder.getTimes();
		if (times.length == 0)
			return Double.NaN;
		int hi = 0;
		// hi ends at the first frame whose time is >= t.
		while (hi < times.length && times[hi] < t)
			hi++;
		// At or before the first frame's time the first frame is held.
		if (hi == 0)
			return d_finder.getValue(q, 0, p);
		// Past the last frame's time the last frame is held.
		if (hi == times.length)
			return d_finder.getValue(q, times.length - 1, p);
		// Example: frames at 10 and 20, t=15 gives s=0.5. NaN from either frame makes the result
		// NaN.
		double s = (t - times[hi - 1]) / (times[hi] - times[hi - 1]);
		return (1 - s) * d_finder.getValue(q, hi - 1, p) + s * d_finder.getValue(q, hi, p);
	}
}
