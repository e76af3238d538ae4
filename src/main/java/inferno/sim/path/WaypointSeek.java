package inferno.sim.path;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * Seek toward one waypoint, with the edge filter used while moving to it.
 */
public class WaypointSeek implements IPathSeek, Serializable {
	private static final long serialVersionUID = 1L;

	private final TriPoint d_waypoint;
	private final Predicate<WingedEdge> d_edgeFilter;

	/** Seeks the waypoint, crossing only edges the filter accepts. */
	public WaypointSeek(TriPoint waypoint, Predicate<WingedEdge> edgeFilter) {
		d_waypoint = waypoint;
		// The filter is held by a Serializable seek, so a filter that cannot be serialized makes
		// serializing the seek fail.
		d_edgeFilter = edgeFilter;
	}

	/** Null: a plain waypoint gives no travel direction of its own. */
	@Override
	public Vector3d getPredictDir() {
		return null;
	}

	@Override
	public TriPoint getSeekPt() {
		// The waypoint is returned as given, not a copy.
		return d_waypoint;
	}
}
