package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Builds path-change filters for tracing and path planning.
 */
public class PathFilters {
	private PathFilters() {}

	/** Accepts crossing the given door edge in direction dir. */
	public static Predicate<PathChange> acceptDoorDir(WingedEdge door, DoorDir dir) {
		// The intersection cast makes the lambda serializable, but it serializes only when what it
		// captures does too.
		return (Predicate<PathChange> & Serializable) pc -> pc.edge == door && pc.getDir() == dir;
	}

	/** Accepts a path change exactly when edgeFilter accepts the edge it crosses. */
	public static Predicate<PathChange> filterEdges(Predicate<WingedEdge> edgeFilter) {
		return (Predicate<PathChange> & Serializable) pc -> edgeFilter.test(pc.edge);
	}

	/** Accepts a path change when triFilter accepts the triangle it enters (leaving through an exit is accepted). */
	public static Predicate<PathChange> filterTris(Predicate<Tri> triFilter) {
		return (Predicate<PathChange> & Serializable) pc -> {
			Tri to = pc.getTo();
			// A null target means the step leaves the mesh through an exit; it is accepted without
			// asking triFilter.
			return to == null || triFilter.test(to);
		};
	}
}
