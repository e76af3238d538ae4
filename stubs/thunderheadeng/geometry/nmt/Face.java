/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.nmt.Face: a small
 * replacement with only the members this project calls.
 */
package thunderheadeng.geometry.nmt;

import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

/**
 * A face of a non-manifold topology model, tagged with group ids. Here a face is a convex
 * polygon.
 */
public class Face {

	/** The group ids carried by the face. */
	public final int[] groups;
	/** The corners in order. */
	final Point3d[] d_pts;

	/**
	 * A face with the given groups and corners.
	 */
	Face(int[] groups, Point3d[] pts) {
		this.groups = groups;
		d_pts = pts;
	}

	/**
	 * Triangulates the face: new points are added to verts (valued by insertion index) and three
	 * vertex indices per triangle to tris, in the face's winding; false on failure.
	 */
	public boolean triangulate(int flags, Map<Point3d, Integer> verts, List<Integer> tris) {
		if (d_pts.length < 3) {
			return false;
		}
		// a fan from the first corner covers a convex polygon
		for (int i = 1; i + 1 < d_pts.length; i++) {
			Point3d a = d_pts[0];
			Point3d b = d_pts[i];
			Point3d c = d_pts[i + 1];
			if (Model.triangleArea(a, b, c) <= Model.EPS * Model.EPS) {
				continue;
			}
			tris.add(index(verts, a));
			tris.add(index(verts, b));
			tris.add(index(verts, c));
		}
		return true;
	}

	private static int index(Map<Point3d, Integer> verts, Point3d p) {
		Integer i = verts.get(p);
		if (i == null) {
			i = verts.size();
			verts.put(new Point3d(p), i);
		}
		return i;
	}
}
