/*
 * Stand-in for the maker's utility library class thunderheadeng.util.stat.ConstantCurve: a
 * small working replacement with only the members this project calls.
 */
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;

import thunderheadeng.units.UnitDouble;

/**
 * A curve that always gives the same value.
 */
public class ConstantCurve implements ICurve {
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_value;

	/**
	 * A curve that always gives value.
	 */
	public ConstantCurve(UnitDouble value) {
		d_value = value;
	}

	@Override
	public UnitDouble getValue(Random rand) {
		return d_value;
	}

	@Override
	public UnitDouble getMin() {
		return d_value;
	}

	@Override
	public UnitDouble getMax() {
		return d_value;
	}

	@Override
	public boolean equals(Object o) {
		return o == this || (o instanceof ConstantCurve && Objects.equals(((ConstantCurve) o).d_value, d_value));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(d_value);
	}

	@Override
	public String toString() {
		return "cc(" + d_value + ")";
	}
}
