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
	 * True when the two spheres overlap by more than tol (touching spheres do not).
	 */
	public static boolean sphereSphereIsect(Point3d c1, double r1, Point3d c2, double r2, double tol) {
		double reach = r1 + r2 - tol;
		return reach > 0 && c1.distanceSquared(c2) < reach * reach;
	}

	/**
	 * True when two coplanar convex polygons overlap by more than tol (polygons that only touch
	 * do not). Separating-axis test in the plane of a.
	 */
	public static boolean testCoplanarCPolyCPoly(Point3d[] a, Point3d[] b, double tol) {
		if (a.length == 0 || b.length == 0) {
			return false;
		}
		// Newell normal of a; drop its largest axis to work in 2-D
		double nx = 0, ny = 0, nz = 0;
		for (int i = 0; i < a.length; i++) {
			Point3d p = a[i];
			Point3d q = a[(i + 1) % a.length];
			nx += (p.y - q.y) * (p.z + q.z);
			ny += (p.z - q.z) * (p.x + q.x);
			nz += (p.x - q.x) * (p.y + q.y);
		}
		int drop = Math.abs(nz) >= Math.abs(nx) && Math.abs(nz) >= Math.abs(ny) ? 2
				: (Math.abs(ny) >= Math.abs(nx) ? 1 : 0);
		double[][] a2 = project(a, drop);
		double[][] b2 = project(b, drop);
		return !hasSeparatingEdge(a2, b2, tol) && !hasSeparatingEdge(b2, a2, tol);
	}

	private static double[][] project(Point3d[] poly, int drop) {
		double[][] out = new double[poly.length][];
		for (int i = 0; i < poly.length; i++) {
			Point3d p = poly[i];
			out[i] = drop == 0 ? new double[] { p.y, p.z } : drop == 1 ? new double[] { p.z, p.x }
					: new double[] { p.x, p.y };
		}
		return out;
	}

	/**
	 * True when the normal of some edge of p separates p and q, or leaves them overlapping by no
	 * more than tol.
	 */
	private static boolean hasSeparatingEdge(double[][] p, double[][] q, double tol) {
		for (int i = 0; i < p.length; i++) {
			double[] s = p[i];
			double[] t = p[(i + 1) % p.length];
			double ax = -(t[1] - s[1]);
			double ay = t[0] - s[0];
			double len = Math.sqrt(ax * ax + ay * ay);
			if (len == 0) {
				continue;
			}
			ax /= len;
			ay /= len;
			double pMin = Double.POSITIVE_INFINITY, pMax = Double.NEGATIVE_INFINITY;
			for (double[] v : p) {
				double d = v[0] * ax + v[1] * ay;
				pMin = Math.min(pMin, d);
				pMax = Math.max(pMax, d);
			}
			double qMin = Double.POSITIVE_INFINITY, qMax = Double.NEGATIVE_INFINITY;
			for (double[] v : q) {
				double d = v[0] * ax + v[1] * ay;
				qMin = Math.min(qMin, d);
				qMax = Math.max(qMax, d);
			}
			if (Math.min(pMax, qMax) - Math.max(pMin, qMin) <= tol) {
				return true;
			}
		}
		return false;
	}
}
