/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.nmt.Edge: a small
 * replacement with only the members this project calls.
 */
package thunderheadeng.geometry.nmt;

import java.util.Collection;

/**
 * An edge of a non-manifold topology model, tagged with group ids.
 */
public class Edge {

	/** The first vertex. */
	public final Vertex v1;
	/** The second vertex. */
	public final Vertex v2;
	/** The faces using this edge. */
	public final Collection<Face> faces;
	/** The group ids carried by the edge. */
	public final int[] groups;

	/**
	 * An edge from v1 to v2.
	 */
	Edge(Vertex v1, Vertex v2, Collection<Face> faces, int[] groups) {
		this.v1 = v1;
		this.v2 = v2;
		this.faces = faces;
		this.groups = groups;
	}
}
