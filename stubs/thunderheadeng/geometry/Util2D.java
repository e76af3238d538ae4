/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.Util2D: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.geometry;

import javax.vecmath.Vector2d;

/**
 * 2D vector helpers.
 */
public final class Util2D {

	private Util2D() {
	}

	/**
	 * Normalises v in place and returns its length before scaling; when the length is at most
	 * tol, v is left as is and 0 is returned.
	 */
	public static double safeNormalize(Vector2d v, double tol) {
		double len = v.length();
		if (len <= tol) return 0;
		v.scale(1 / len);
		return len;
	}
}
