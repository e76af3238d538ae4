package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.Serializable;

/**
 * One step of a planned or traced path: the crossing of a mesh edge from a triangle. Path filters
 * ({@code Predicate<PathChange>}) accept or reject it.
 */
public class PathChange implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The triangle the step starts from. */
	public final Tri from;
	/** The edge crossed. */
	public final WingedEdge edge;

	/** The step from triangle from across edge. */
	public PathChange(Tri from, WingedEdge edge) {
		this.from = from;
		this.edge = edge;
	}

	/** The triangle entered by the step; null when it leaves the mesh through an exit. */
	public Tri getTo() {
		// When from is t1 this returns t2, which is null for an exit. When from is not t1, it
		// returns t1.
		return edge.t1 == from ? edge.t2 : edge.t1;
	}

	/** The direction the step crosses the edge in. */
	public DoorDir getDir() {
		// For an exit, getTo() is null and that null is what getDir receives.
		return edge.getDir(getTo());
	}
}
