package inferno.sim.path;

import inferno.data2.Tri;
import inferno.data2.WingedEdge;

/**
 * One step of a planned or traced path: the crossing of a mesh edge from a triangle. Path filters
 * ({@code Predicate<PathChange>}) accept or reject it.
 */
public class PathChange {
	/** The triangle the step starts from. */
	public final Tri from;
	/** The edge crossed. */
	public final WingedEdge edge;

	/** The step from triangle from across edge. */
	public PathChange(Tri from, WingedEdge edge) {
		this.from = from;
		this.edge = edge;
	}
}
