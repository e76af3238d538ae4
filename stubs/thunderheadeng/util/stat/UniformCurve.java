/*
 * Stand-in for the maker's utility library class thunderheadeng.util.stat.UniformCurve: a
 * small working replacement with only the members this project calls.
 */
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;

import thunderheadeng.units.UnitDouble;

/**
 * A uniform distribution on [min, max), sampled in the unit of min.
 */
public class UniformCurve implements ICurve {
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_min;
	private final UnitDouble d_max;

	/**
	 * Uniform between min and max.
	 */
	public UniformCurve(UnitDouble min, UnitDouble max) {
		d_min = min;
		d_max = max;
	}

	@Override
	public UnitDouble getValue(Random rand) {
		double min = d_min.getValueNoUnit();
		double max = d_max.getValue(d_min.getUnit());
		return new UnitDouble(min + rand.nextDouble() * (max - min), d_min.getUnit());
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
		if (!(o instanceof UniformCurve)) return false;
		UniformCurve that = (UniformCurve) o;
		return Objects.equals(d_min, that.d_min) && Objects.equals(d_max, that.d_max);
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(d_min) + Objects.hashCode(d_max);
	}
}
