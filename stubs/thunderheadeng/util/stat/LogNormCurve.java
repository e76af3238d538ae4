/*
 * Stand-in for the maker's utility library class thunderheadeng.util.stat.LogNormCurve: a small
 * replacement with only the members this project calls.
 */
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A log-normal distribution clipped to [min, max].
 */
public class LogNormCurve implements ICurve {
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_min;
	private final UnitDouble d_max;
	private final UnitDouble d_mean;
	private final UnitDouble d_stDev;

	/**
	 * The distribution with the given mean and standard deviation, clipped to [min, max].
	 */
	public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stDev) {
		d_min = min;
		d_max = max;
		d_mean = mean;
		d_stDev = stDev;
	}

	@Override
	public UnitDouble getValue(Random rand) {
		Unit<?> unit = d_mean.getUnit();
		double mean = d_mean.getValueNoUnit();
		double stDev = d_stDev.getValue(unit);
		double min = d_min.getValue(unit);
		double max = d_max.getValue(unit);
		// mean and stDev are those of the values; mu and sigma those of their logarithm
		double sigma2 = Math.log(1 + (stDev * stDev) / (mean * mean));
		double mu = Math.log(mean) - 0.5 * sigma2;
		double sigma = Math.sqrt(sigma2);
		return new UnitDouble(
				CurveUtil.sampleBounded(rand, min, max, () -> Math.exp(mu + sigma * rand.nextGaussian())), unit);
	}

	@Override
	public UnitDouble getMin() {
		return d_min;
	}

	@Override
	public UnitDouble getMax() {
		return d_max;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof LogNormCurve)) return false;
		LogNormCurve that = (LogNormCurve) o;
		return Objects.equals(d_min, that.d_min) && Objects.equals(d_max, that.d_max)
				&& Objects.equals(d_mean, that.d_mean) && Objects.equals(d_stDev, that.d_stDev);
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_min, d_max, d_mean, d_stDev);
	}
}
