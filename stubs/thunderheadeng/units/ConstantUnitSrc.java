/*
 * Stand-in for the maker's utility library class thunderheadeng.units.ConstantUnitSrc: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

/**
 * A source of units that always gives one fixed unit (here metres for mesh lengths).
 */
public class ConstantUnitSrc {

	private final Unit<?> d_unit;

	/**
	 * Always supplies unit.
	 */
	public ConstantUnitSrc(Unit<?> unit) {
		d_unit = unit;
	}
}
