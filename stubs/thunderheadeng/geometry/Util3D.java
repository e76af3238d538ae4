/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.Util3D: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.geometry;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * 3D vector and polygon helpers; results are new objects and arguments are not changed unless
 * stated.
 */
public final class Util3D {

	private Util3D() {
	}

	/**
	 * A new vector a + b.
	 */
	public static Vector3d add(Vector3d a, Vector3d b) {
		Vector3d r = new Vector3d(a);
		r.add(b);
		return r;
	}

	/**
	 * A new point p + v.
	 */
	public static Point3d add(Point3d p, Vector3d v) {
		Point3d r = new Point3d(p);
		r.add(v);
		return r;
	}

	/**
	 * A new vector a x b.
	 */
	public static Vector3d cross(Vector3d a, Vector3d b) {
		Vector3d r = new Vector3d();
		r.cross(a, b);
		return r;
	}

	/**
	 * A new vector -v.
	 */
	public static Vector3d negate(Vector3d v) {
		Vector3d r = new Vector3d(v);
		r.negate();
		return r;
	}

	/**
	 * A new unit vector in v's direction.
	 */
	public static Vector3d normalize(Vector3d v) {
		Vector3d r = new Vector3d(v);
		r.normalize();
		return r;
	}

	/**
	 * Normalises v in place and returns its length before scaling; when the length is at most
	 * tol, v is left as is and 0 is returned.
	 */
	public static double safeNormalize(Vector3d v, double tol) {
		double len = v.length();
		if (len <= tol) return 0;
		v.scale(1 / len);
		return len;
	}

	/**
	 * A new vector v * s.
	 */
	public static Vector3d scale(Vector3d v, double s) {
		Vector3d r = new Vector3d(v);
		r.scale(s);
		return r;
	}

	/**
	 * A new vector to - from.
	 */
	public static Vector3d vector(Point3d from, Point3d to) {
		Vector3d r = new Vector3d();
		r.sub(to, from);
		return r;
	}

	/**
	 * A new point: p transformed by m.
	 */
	public static Point3d xform(Matrix4d m, Point3d p) {
		Point3d r = new Point3d(p);
		m.transform(r);
		return r;
	}

	/**
	 * The area of a simple planar polygon (half the length of its Newell normal).
	 */
	public static double simplePolygonArea(List<Point3d> poly) {
		return newellNormal(poly).length() * 0.5;
	}

	/**
	 * The plane of a simple polygon, its normal following the polygon's counter-clockwise
	 * order; normalised to a unit normal when normalize is true; null when the polygon is
	 * degenerate (no area).
	 */
	public static Plane3d simplePolygonPlane(List<Point3d> poly, boolean normalize) {
		Vector3d n = newellNormal(poly);
		double len = n.length();
		if (!(len > 1e-12)) return null;
		if (normalize) n.scale(1 / len);
		Point3d c = new Point3d();
		for (Point3d p : poly) c.add(p);
		c.scale(1.0 / poly.size());
		return new Plane3d(n.x, n.y, n.z, -(n.x * c.x + n.y * c.y + n.z * c.z));
	}

	/**
	 * The Newell normal of a polygon: twice its area times its unit normal.
	 */
	private static Vector3d newellNormal(List<Point3d> poly) {
		Vector3d n = new Vector3d();
		int size = poly.size();
		for (int i = 0; i < size; i++) {
			Point3d a = poly.get(i);
			Point3d b = poly.get((i + 1) % size);
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}
}
