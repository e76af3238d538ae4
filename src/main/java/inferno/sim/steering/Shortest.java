package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Path;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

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
		d_goals = goals;
	}

	/**
	 * The current shortest path from the agent, or null if no goal is reachable.
	 */
	public Path getPath(KB kb, OccAgent agent, boolean flag) {
		throw new UnsupportedOperationException("not written yet");
	}
}
