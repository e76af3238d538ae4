/*
 * Stand-in for the maker's utility library interface thunderheadeng.util.stat.ICurve: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.util.stat;

import thunderheadeng.units.UnitDouble;

/**
 * A continuous distribution of unit values with bounds; curves compare by value.
 */
public interface ICurve extends IDistributedVal<UnitDouble> {

	/**
	 * The lowest possible value.
	 */
	UnitDouble getMin();

	/**
	 * The highest possible value.
	 */
	UnitDouble getMax();
}
