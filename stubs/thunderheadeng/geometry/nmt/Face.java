/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.nmt.Face: a small
 * replacement with only the members this project calls.
 */
package thunderheadeng.geometry.nmt;

import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

/**
 * A face of a non-manifold topology model, tagged with group ids.
 */
public class Face {

	/** The group ids carried by the face. */
	public final int[] groups;

	/**
	 * A face with the given groups.
	 */
	Face(int[] groups) {
		this.groups = groups;
	}

	/**
	 * Triangulates the face: new points are added to verts (valued by insertion index) and three
	 * vertex indices per triangle to tris; false on failure.
	 */
	public boolean triangulate(int flags, Map<Point3d, Integer> verts, List<Integer> tris) {
		throw new UnsupportedOperationException("not written yet");
	}
}
