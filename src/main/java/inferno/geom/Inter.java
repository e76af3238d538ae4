package inferno.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Geometry intersection and vector helpers of the simulator.
 */
public class Inter {

	/**
	 * A new point p + v.
	 */
	public static Point3d add(Point3d p, Vector3d v) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The signed angle in the xy-plane, in radians counter-clockwise, from from to to (z is ignored).
	 */
	public static double angle(Vector3d from, Vector3d to) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * True when the segment a-b intersects the polygon in the xy-plane.
	 */
	public static boolean isectLineSegPoly(Point3d a, Point3d b, Point3d[] poly) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Rotates t in place in the xy-plane by angle (radians, counter-clockwise) about center.
	 */
	public static void rotateTuple2D(Tuple3d t, float angle, Point3d center) {
		throw new UnsupportedOperationException("not written yet");
	}
}
