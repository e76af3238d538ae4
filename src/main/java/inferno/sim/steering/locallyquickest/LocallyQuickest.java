package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.TriEdge;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.steering.IPathPlanner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;

/**
 * Planner that picks, room by room, the local target with the smallest estimated travel plus queue
 * time toward a global target: in the agent's room every door (and every target that ends the trip
 * there) is scored by the time to walk to it, the time to queue at it and the time from it to the
 * goal, each weighted by the occupant's factors.
 */
public class LocallyQuickest implements IPathPlanner, Serializable {
	private static final long serialVersionUID = 1L;
	private final OccAgent d_agent;
	private final LocalTimeEstimate d_estimate;
	private final IGlobalTarget d_target;

	/**
	 * The last chosen path, its room and its target, kept so that later calls can reuse the
	 * choice.
	 */
	private Path d_path;
	private ANode d_room;
	private ILocalTarget d_choice;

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
	 * The local path to the quickest local target of the agent's room, or null when none can be
	 * reached. The choice is kept until replan is true or the agent or the target changes room.
	 */
	public Path getPath(KB kb, OccAgent agent, boolean replan) {
		ANode room = agent.getOcc().curNode;
		boolean targetMoved = d_target.getHasChangedRooms(kb, agent);
		// The cached path is reused only while nothing that would change the choice has changed.
		if (!replan && !targetMoved && d_path != null && room == d_room)
			return d_path;
		// A new room drops the goal's cached state and the old choice, so the current-door factor
		// never favours a door of the room just left.
		if (room != d_room) {
			d_target.invalidate();
			d_choice = null;
		}
		d_room = room;

		// The goal's own targets come first. Doors already among them are not added again, as
		// judged by equals.
		List<ILocalTarget> cands = new ArrayList<>(d_target.getLocalTargets(kb, agent, room));
		for (WingedEdge door : room.getDoorEdges()) {
			LocalDoorTarget t = new LocalDoorTarget(door);
			// an exit is only a target when it is the goal itself
			if (!door.isExit() && !cands.contains(t))
				cands.add(t);
		}

		Occupant occ = agent.getOcc();
		Path best = null;
		ILocalTarget bestTarget = null;
		double bestCost = Double.POSITIVE_INFINITY;
		for (ILocalTarget cand : cands) {
			// Stays null for targets that are not doors, so their tail time below is 0.
			Estimate.DoorToGoalValue dist = null;
			if (cand instanceof LocalDoorTarget) {
				dist = getDist(kb, agent, (LocalDoorTarget) cand, room);
				// a door whose route to the goal comes back into this room (as the door just
				// crossed) is no way on: its tail would skip the queues of this room's doors
				if (dist == null || Double.isInfinite(dist.dist)
						|| dist.path.stream().skip(1).anyMatch(te -> te.tri != null && te.tri.node == room))
					continue;
			}
			Predicate<PathChange> filter = getLocalFilter(kb, agent, cand, room);
			if (!cand.isReachable(kb, agent, filter, d_target, dist))
				continue;
			LQuickPath lp = cand.getLocalPath(kb, agent, filter, d_target, dist);
			if (lp == null)
				continue;
			// Travel time uses the straight-line distance, not the length of the local path.
			double localDist = cand.getNaiveDistanceVec(kb, agent, room).length();
			double travel = cand.getLocalTravelTimeEstimate(kb, agent, d_estimate, localDist);
			// Queue time is estimated for the expected arrival time, which is now plus the travel
			// time.
			double queue = cand.getLocalQueueTimeEstimate(kb, agent, d_estimate, localDist,
					kb.getCurrentSimTime() + travel, dist);
			// Time from the door to the goal at full speed. For example, 30 m at 1.5 m/s gives 20
			// s.
			double tail = dist == null ? 0 : dist.dist / occ.maxVel;
			double cost = occ.localTravelTimeFactor * travel + occ.localQueueTimeFactor * queue
					+ occ.tailTimeFactor * tail;
			// keeping the door already chosen is favoured by the current-door factor
			if (cand.equals(d_choice) && occ.currDoorFactor > 0)
				cost *= occ.currDoorFactor;
			// best == null takes the first usable candidate even when its cost is infinite or NaN.
			if (cost < bestCost || best == null) {
				bestCost = cost;
				best = lp.d_waypoints;
				bestTarget = cand;
			}
		}
		// With no usable candidate both fields are cleared, and the null path makes the next call
		// plan again.
		d_path = best;
		d_choice = bestTarget;
		return best;
	}

	private Estimate.DoorToGoalValue getDist(KB kb, OccAgent agent, LocalDoorTarget t, ANode room) {
		try {
			// Blocks until the estimate is done. A failed or interrupted estimate counts as no
			// route, so that door is skipped.
			return d_target.getDistFromLocalTarget(kb, agent, t, room).get();
		} catch (InterruptedException | ExecutionException e) {
			return null;
		}
	}

	/**
	 * The agent's own path filter, leaving the room through no door but the candidate's (a door
	 * into the room, as just after a crossing, may be passed).
	 */
	private static Predicate<PathChange> getLocalFilter(KB kb, OccAgent agent, ILocalTarget cand, ANode room) {
		Predicate<PathChange> base = agent.generatePathFilter(kb, Filters.acceptAll(), EdgeFilters.acceptAll(),
				OccAgent.PathFilterType.DOOR_TO_GOAL);
		WingedEdge door = cand instanceof LocalDoorTarget ? ((LocalDoorTarget) cand).door : null;
		// A change is rejected only when it is a door edge leaving this room through a door node
		// other than the candidate's. Changes without an edge, non-door edges, and changes from
		// other rooms or with no origin all pass on the agent's own filter.
		return pc -> base.test(pc) && (pc.edge == null || !pc.edge.isDoor() || pc.from == null
				|| pc.from.node != room || door != null && pc.edge.data.node == door.data.node);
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
