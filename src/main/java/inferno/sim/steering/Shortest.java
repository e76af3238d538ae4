package inferno.sim.steering;

import inferno.data2.Occupant;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import thunderheadeng.util.Pair;

/**
 * Shortest-path planner to the nearest of one or more point goals.
 */
public class Shortest implements IPathPlanner, Serializable {
	private static final long serialVersionUID = 1L;
	private final List<PathGen.PointGoal> d_goals;

	/**
	 * @param goal the single goal
	 */
	public Shortest(PathGen.PointGoal goal) {
		this(Collections.singletonList(goal));
	}

	/**
	 * @param goals the goals, the nearest of which is planned to
	 */
	public Shortest(List<PathGen.PointGoal> goals) {
		// The list is held as given, so later changes by the caller show in later plans.
		d_goals = goals;
	}

	/**
	 * The current shortest path from the agent (under its path filter) to the nearest goal, the
	 * goal point last, or null if no goal is reachable. Every call searches again.
	 */
	@Override
	public Path getPath(KB kb, OccAgent agent, boolean replan) {
		Occupant occ = agent.getOcc();
		// One filter is built per call and used for every goal.
		Predicate<PathChange> filter = agent.generatePathFilter(kb, null, null, null);
		Path best = null;
		double bestLen = Double.POSITIVE_INFINITY;
		for (PathGen.PointGoal goal : d_goals) {
			TriPoint end = goal.getTriPoint();
			// A goal with no TriPoint is skipped.
			Pair<List<TriPoint>, List<TriEdge>> found = end == null ? null
					: PathGen.getPath(kb.getMesh(), occ.tri, null, null, occ.loc, goal, occ.radius,
							Double.MAX_VALUE, filter);
			if (found == null)
				continue;
			List<WaypointSeek> seeks = new ArrayList<>();
			for (TriPoint tp : found.v1)
				seeks.add(new WaypointSeek(tp, EdgeFilters.acceptAll()));
			// The goal point is appended after the waypoints found, so each path ends exactly at
			// its goal.
			seeks.add(new WaypointSeek(end, EdgeFilters.acceptAll()));
			Path path = new Path(seeks);
			double len = path.length(false);
			// Strictly shorter only: on equal lengths, the goal earlier in the list wins.
			if (len < bestLen) {
				best = path;
				bestLen = len;
			}
		}
		return best;
	}
}
