package inferno.sim.path;

import inferno.data2.TriEdge;

import java.util.List;

/**
 * A path that stops at a door short of the goal and carries the rest of the route and its
 * distance.
 */
public class PartialPath extends Path {
	private static final long serialVersionUID = 1L;

	private final List<TriEdge> d_remainingPath;
	private final double d_remainingDist;

	/** The local seeks, plus the door-to-goal route and its distance. */
	public PartialPath(List<? extends WaypointSeek> seeks, List<TriEdge> remainingPath,
			double remainingDist) {
		super(seeks);
		d_remainingPath = remainingPath;
		d_remainingDist = remainingDist;
	}

	@Override
	public double length(boolean includeRemaining) {
		// The base length ignores its flag, so the door-to-goal distance is added here only when
		// it is asked for.
		return super.length(includeRemaining) + (includeRemaining ? d_remainingDist : 0);
	}
}
