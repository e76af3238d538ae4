/*
 * Stand-in for the maker's geometry library's non-manifold topology vertex
 * (thunderheadeng.geometry.nmt): a small replacement with only the members this project calls.
 */
package thunderheadeng.geometry.nmt;

import javax.vecmath.Point3d;

/**
 * A vertex of a non-manifold topology model.
 */
public class Vertex {

	/** The vertex location. */
	public final Point3d loc;

	/**
	 * A vertex at loc.
	 */
	Vertex(Point3d loc) {
		this.loc = loc;
	}
}
