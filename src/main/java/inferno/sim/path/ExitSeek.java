package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

/**
 * Final seek of a path that leaves the model through an exit edge.
 */
public class ExitSeek extends WaypointSeek {
	private static final long serialVersionUID = 1L;

	private final Mesh d_mesh;
	private final WingedEdge d_exit;
	private final double d_agentRadius;

	/** Seeks through the exit, starting from the last waypoint before it. */
	public ExitSeek(Mesh mesh, WingedEdge exit, TriPoint lastWaypoint, double agentRadius,
			Predicate<WingedEdge> edgeFilter) {
		super(lastWaypoint, edgeFilter);
		d_mesh = mesh;
		d_exit = exit;
		d_agentRadius = agentRadius;
	}
}
