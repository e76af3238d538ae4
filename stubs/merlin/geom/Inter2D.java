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
	 * True when the circle and the convex polygon overlap in the xy-plane: the centre lies
	 * inside the polygon or closer than radius to one of its edges (touching is no overlap).
	 */
	public static boolean circlePolyIsect(Point3d center, double radius, Point3d[] poly) {
		int n = poly.length;
		if (n == 0) {
			return false;
		}
		double rsq = radius * radius;
		int side = 0;
		boolean inside = true;
		for (int i = 0; i < n; i++) {
			Point3d a = poly[i];
			Point3d b = poly[(i + 1) % n];
			double ex = b.x - a.x;
			double ey = b.y - a.y;
			double px = center.x - a.x;
			double py = center.y - a.y;
			// distance from the centre to the edge
			double lenSq = ex * ex + ey * ey;
			double t = lenSq > 0 ? Math.max(0, Math.min(1, (px * ex + py * ey) / lenSq)) : 0;
			double dx = px - t * ex;
			double dy = py - t * ey;
			if (dx * dx + dy * dy < rsq) {
				return true;
			}
			// the centre is inside when it lies on the same side of every edge
			double cross = ex * py - ey * px;
			int s = cross > 0 ? 1 : (cross < 0 ? -1 : 0);
			if (s != 0) {
				if (side == 0) {
					side = s;
				} else if (s != side) {
					inside = false;
				}
			}
		}
		return inside && side != 0;
	}
}
