/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.Inter3D: a small
 * replacement with only the members this project calls.
 */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

/**
 * 3-D distance and intersection tests.
 */
public final class Inter3D {

	private Inter3D() {
	}

	/**
	 * A new point on the segment a-b nearest to p (a when the segment is a point).
	 */
	public static Point3d nearestPointOnLineSeg(Point3d a, Point3d b, Point3d p) {
		double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
		double lenSq = dx * dx + dy * dy + dz * dz;
		double t = 0;
		if (lenSq > 0) {
			t = ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / lenSq;
			t = Math.max(0, Math.min(1, t));
		}
		return new Point3d(a.x + t * dx, a.y + t * dy, a.z + t * dz);
	}

	/**
	 * The squared distance from p to the segment a-b.
	 */
	public static double distSqToNearestPtOnLineSeg(Point3d a, Point3d b, Point3d p) {
		return nearestPointOnLineSeg(a, b, p).distanceSquared(p);
	}

	/**
	 * True when the two spheres overlap, within tol.
	 */
	public static boolean sphereSphereIsect(Point3d c1, double r1, Point3d c2, double r2, double tol) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * True when two coplanar convex polygons overlap, within tol.
	 */
	public static boolean testCoplanarCPolyCPoly(Point3d[] a, Point3d[] b, double tol) {
		throw new UnsupportedOperationException("not written yet");
	}
}
