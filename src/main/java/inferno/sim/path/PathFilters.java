package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

/**
 * Builds path-change filters for tracing and path planning.
 */
public class PathFilters {
	private PathFilters() {}

	/** Accepts crossing the given door edge in direction dir. */
	public static Predicate<PathChange> acceptDoorDir(WingedEdge door, DoorDir dir) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Accepts a path change exactly when edgeFilter accepts the edge it crosses. */
	public static Predicate<PathChange> filterEdges(Predicate<WingedEdge> edgeFilter) {
		return pc -> edgeFilter.test(pc.edge);
	}
}
