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
		// Returns a new point; p and v are left unchanged.
		Point3d r = new Point3d(p);
		r.add(v);
		return r;
	}

	/**
	 * The signed angle in the xy-plane, in radians counter-clockwise, from from to to (z is ignored).
	 */
	public static double angle(Vector3d from, Vector3d to) {
		double cross = from.x * to.y - from.y * to.x;
		double dot = from.x * to.x + from.y * to.y;
		// The result lies in (-π, π]: from (1, 0) to (0, 1) gives π/2, and to (0, -1) gives -π/2.
		// A zero vector gives 0.
		return Math.atan2(cross, dot);
	}

	/**
	 * True when the segment a-b intersects the polygon in the xy-plane.
	 */
	public static boolean isectLineSegPoly(Point3d a, Point3d b, Point3d[] poly) {
		int n = poly.length;
		for (int i = 0; i < n; ++i) {
			// The modulo closes the polygon with the edge from the last vertex back to the first.
			if (isectSegSeg2D(a, b, poly[i], poly[(i + 1) % n]))
				return true;
		}
		// no edge crossed: the segment is either wholly inside or wholly outside
		return n > 2 && containsPoint2D(poly, a);
	}

	/**
	 * Rotates t in place in the xy-plane by angle (radians, counter-clockwise) about center.
	 */
	public static void rotateTuple2D(Tuple3d t, float angle, Point3d center) {
		// The float angle is widened to double here, so its precision is that of a float.
		double c = Math.cos(angle);
		double s = Math.sin(angle);
		double x = t.x - center.x;
		double y = t.y - center.y;
		// x and y were saved before t.x is written, so t.y still uses the old coordinates; z is
		// left unchanged.
		t.x = center.x + x * c - y * s;
		t.y = center.y + x * s + y * c;
	}

	/** The z of the 2D cross product (b - a) x (c - a). */
	static double cross2D(Point3d a, Point3d b, Point3d c) {
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	/** True if the segments p1-p2 and q1-q2 touch in the xy-plane. */
	static boolean isectSegSeg2D(Point3d p1, Point3d p2, Point3d q1, Point3d q2) {
		double d1 = cross2D(q1, q2, p1);
		double d2 = cross2D(q1, q2, p2);
		double d3 = cross2D(p1, p2, q1);
		double d4 = cross2D(p1, p2, q2);
		// Strictly opposite signs on both sides mean a proper crossing.
		if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0)))
			return true;
		// A zero cross product means that point is collinear with the other segment, so the
		// bounding-box test decides touching. Touching counts as an intersection.
		return (d1 == 0 && onSeg(q1, q2, p1)) || (d2 == 0 && onSeg(q1, q2, p2))
				|| (d3 == 0 && onSeg(p1, p2, q1)) || (d4 == 0 && onSeg(p1, p2, q2));
	}

	private static boolean onSeg(Point3d a, Point3d b, Point3d p) {
		// A bounding-box test only; it means "on the segment" because callers use it only for
		// collinear points.
		return Math.min(a.x, b.x) <= p.x && p.x <= Math.max(a.x, b.x)
				&& Math.min(a.y, b.y) <= p.y && p.y <= Math.max(a.y, b.y);
	}

	/** Even-odd point-in-polygon test in the xy-plane. */
	private static boolean containsPoint2D(Point3d[] poly, Point3d p) {
		boolean in = false;
		// j trails i and starts at the last vertex, so the closing edge is tested too. An empty
		// polygon gives false.
		for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
			// The division happens only when the two y values lie on opposite sides of p.y, so
			// they differ and the divisor is never zero.
			if ((poly[i].y > p.y) != (poly[j].y > p.y)
					&& p.x < (poly[j].x - poly[i].x) * (p.y - poly[i].y) / (poly[j].y - poly[i].y) + poly[i].x)
				in = !in;
		}
		return in;
	}
}
