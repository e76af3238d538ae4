/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.LineSeg3D: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A 3-D line segment from p1 (parameter 0) to p2 (parameter 1).
 */
public class LineSeg3D implements IParametric3D {
	private static final long serialVersionUID = 1L;

	private final Point3d d_p1;
	private final Point3d d_p2;

	/**
	 * The segment p1 to p2 (both are copied).
	 */
	public LineSeg3D(Point3d p1, Point3d p2) {
		d_p1 = new Point3d(p1);
		d_p2 = new Point3d(p2);
	}

	/**
	 * A new vector p2 - p1, the same at every t.
	 */
	@Override
	public Vector3d getTangent(double t) {
		Vector3d v = new Vector3d();
		v.sub(d_p2, d_p1);
		return v;
	}

	@Override
	public double length() {
		return d_p1.distance(d_p2);
	}
}
