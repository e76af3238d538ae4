/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.Plane3d: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * The plane ax + by + cz + d = 0.
 */
public class Plane3d implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_a;
	private final double d_b;
	private final double d_c;
	private final double d_d;

	/**
	 * The plane from its coefficients.
	 */
	public Plane3d(double a, double b, double c, double d) {
		d_a = a;
		d_b = b;
		d_c = c;
		d_d = d;
	}

	/**
	 * ax + by + cz + d for p: the signed distance when (a, b, c) is a unit vector.
	 */
	public double dot(Point3d p) {
		return d_a * p.x + d_b * p.y + d_c * p.z + d_d;
	}

	@Override
	public String toString() {
		return "(" + d_a + ", " + d_b + ", " + d_c + ", " + d_d + ")";
	}
}
