/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.nmt.Model: a small
 * replacement with only the members this project calls.
 */
package thunderheadeng.geometry.nmt;

import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;

/**
 * A non-manifold topology model that splits intersecting polygons, so a triangle can be clipped
 * by a box. Operations may throw CancellationException.
 */
public class Model {

	/**
	 * An empty model.
	 */
	public Model() {
	}

	/**
	 * Adds one polygon in the plane, tagged with group; false on failure.
	 */
	public boolean addPolygonFace(int group, Plane3d plane, Point3d[] poly) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Adds a polygon (outer loop first) with its face groups and the groups of each edge; false
	 * on failure.
	 */
	public boolean addPolygonFace(Plane3d plane, Point3d[][] loops, int[] faceGroups, List<int[]> edgeGroups) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The edges carrying group.
	 */
	public Collection<Edge> getEdges(int group) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Some point inside the face, null when there is none.
	 */
	public Point3d findPointInFace(Face f) {
		throw new UnsupportedOperationException("not written yet");
	}
}
