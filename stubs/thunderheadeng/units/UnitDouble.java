/*
 * Stand-in for the maker's utility library class thunderheadeng.units.UnitDouble: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.units;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.Unit;

/**
 * A number together with its unit. It converts to any compatible unit on request.
 */
public class UnitDouble implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_value;
	private final Unit<?> d_unit;

	/**
	 * The value in the given unit.
	 */
	public UnitDouble(double value, Unit<?> unit) {
		d_value = value;
		d_unit = unit;
	}

	/**
	 * The value converted to unit.
	 */
	public double get(Unit<?> unit) {
		return d_unit.convert(d_value, unit);
	}

	/**
	 * The value converted to unit (the same as {@link #get(Unit)}).
	 */
	public double getValue(Unit<?> unit) {
		return get(unit);
	}

	/**
	 * The unit of the stored number.
	 */
	public Unit<?> getUnit() {
		return d_unit;
	}

	/**
	 * The stored number without any conversion.
	 */
	public double getValueNoUnit() {
		return d_value;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof UnitDouble)) return false;
		UnitDouble that = (UnitDouble) o;
		return Double.compare(d_value, that.d_value) == 0 && Objects.equals(d_unit, that.d_unit);
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(d_value) + Objects.hashCode(d_unit);
	}

	@Override
	public String toString() {
		return d_value + " " + d_unit;
	}
}
