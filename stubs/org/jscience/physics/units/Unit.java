/*
 * Stand-in for the old units library class org.jscience.physics.units.Unit: a small working
 * replacement with only the members this project calls. It wraps a unit of JScience 4
 * (javax.measure.unit.Unit) and hands the unit arithmetic and conversions on to it.
 */
package org.jscience.physics.units;

import java.io.Serializable;

import javax.measure.converter.UnitConverter;

/**
 * A physical unit, used to convert values between compatible units.
 *
 * @param <Q> the quantity measured (not checked)
 */
public class Unit<Q> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The dimensionless unit. */
	public static final Unit<?> ONE = new Unit<Object>(javax.measure.unit.Unit.ONE);

	private final javax.measure.unit.Unit<?> d_unit;

	/**
	 * Wraps a JScience unit.
	 */
	Unit(javax.measure.unit.Unit<?> unit) {
		d_unit = unit;
	}

	/**
	 * The wrapped JScience unit.
	 */
	javax.measure.unit.Unit<?> getUnit() {
		return d_unit;
	}

	/**
	 * The unit written as text ("m/s", "s", "cm", "%"); empty text is {@link #ONE}.
	 *
	 * @throws IllegalArgumentException when the text names no known unit
	 */
	public static Unit<?> valueOf(CharSequence text) {
		if (text.toString().trim().isEmpty()) {
			return ONE;
		}
		return new Unit<Object>(javax.measure.unit.Unit.valueOf(text.toString().trim()));
	}

	/**
	 * The quotient unit (METER.divide(SECOND) is m/s).
	 */
	public Unit<?> divide(Unit<?> that) {
		return new Unit<Object>(d_unit.divide(that.d_unit));
	}

	/**
	 * This unit to the n-th power.
	 */
	public Unit<?> pow(int n) {
		return new Unit<Object>(d_unit.pow(n));
	}

	/**
	 * Converts value, given in this unit, to the unit that.
	 *
	 * @throws javax.measure.converter.ConversionException when the units are not compatible
	 */
	public double convert(double value, Unit<?> that) {
		UnitConverter conv = d_unit.getConverterTo(that.d_unit);
		return conv.convert(value);
	}

	@Override
	public boolean equals(Object o) {
		return o == this || (o instanceof Unit && ((Unit<?>) o).d_unit.equals(d_unit));
	}

	@Override
	public int hashCode() {
		return d_unit.hashCode();
	}

	@Override
	public String toString() {
		return d_unit.toString();
	}
}
