/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.Util: a small working
 * replacement with only the members this project calls.
 */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * Numeric helpers, unit conversions and matrix builders.
 */
public final class Util {

	private Util() {
	}

	/**
	 * v clamped to [lo, hi].
	 */
	public static <T extends Comparable<? super T>> T clampT(T v, T lo, T hi) {
		if (v.compareTo(lo) < 0) return lo;
		if (v.compareTo(hi) > 0) return hi;
		return v;
	}

	/**
	 * Feet to metres.
	 */
	public static double feetToMeters(double feet) {
		return feet * 0.3048;
	}

	/**
	 * Inches to metres.
	 */
	public static double inchesToMeters(double inches) {
		return inches * 0.0254;
	}

	/**
	 * A new translation matrix.
	 */
	public static Matrix4d translateMat(double x, double y, double z) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}
}
