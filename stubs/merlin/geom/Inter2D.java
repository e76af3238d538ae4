/*
 * Stand-in for the desktop application's 2-D intersection tests merlin.geom.Inter2D: a small
 * replacement with only the members this project calls.
 */
package merlin.geom;

import javax.vecmath.Point3d;

/**
 * 2-D intersection tests in the xy-plane.
 */
public final class Inter2D {

	private Inter2D() {
	}

	/**
	 * True when the circle and the convex polygon overlap in the xy-plane.
	 */
	public static boolean circlePolyIsect(Point3d center, double radius, Point3d[] poly) {
		throw new UnsupportedOperationException("not written yet");
	}
}
