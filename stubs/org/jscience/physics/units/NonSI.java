/*
 * Stand-in for the old units library class org.jscience.physics.units.NonSI: a small working
 * replacement with only the members this project calls, built on JScience 4
 * (javax.measure.unit.NonSI).
 */
package org.jscience.physics.units;

/**
 * Units outside the SI.
 */
public final class NonSI {

	/** Dimensionless 1/100 (35 % converts to 0.35 in Unit.ONE). */
	public static final Unit<?> PERCENT = new Unit<Object>(javax.measure.unit.NonSI.PERCENT);

	private NonSI() {
	}
}
