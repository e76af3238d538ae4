package inferno.sim.steering.locallyquickest;

import inferno.data2.TriEdge;
import inferno.sim.OccAgent;
import inferno.sim.path.Path;
import inferno.sim.steering.IPathPlanner;

import java.io.Serializable;
import java.util.List;

/**
 * Planner that picks, room by room, the local target with the smallest estimated travel plus queue
 * time toward a global target.
 */
public class LocallyQuickest implements IPathPlanner, Serializable {
	private static final long serialVersionUID = 1L;
	private final OccAgent d_agent;
	private final LocalTimeEstimate d_estimate;
	private final IGlobalTarget d_target;

	/**
	 * @param agent the agent planned for
	 * @param estimate estimates travel and queue times
	 * @param target the final goal
	 */
	public LocallyQuickest(OccAgent agent, LocalTimeEstimate estimate, IGlobalTarget target) {
		d_agent = agent;
		d_estimate = estimate;
		d_target = target;
	}

	/**
	 * A local path: the path of seeks to follow and the mesh edges it crosses.
	 */
	public static class LQuickPath implements Serializable {
		private static final long serialVersionUID = 1L;
		private final Path d_waypoints;
		private final List<TriEdge> d_edges;

		/**
		 * @param waypoints the seeks to follow
		 * @param edges the mesh edges crossed
		 */
		public LQuickPath(Path waypoints, List<TriEdge> edges) {
			d_waypoints = waypoints;
			d_edges = edges;
		}
	}
}
