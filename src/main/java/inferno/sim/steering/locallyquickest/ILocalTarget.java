package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * A target inside the current room (a door, or the goal point) that the locally-quickest planner
 * scores by reachability, travel time and queue time.
 */
public interface ILocalTarget {
	/**
	 * Vector from the agent toward the target whose length is the rough distance.
	 */
	Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode curRoom);

	/**
	 * True if a path to the target exists under the filter.
	 */
	boolean isReachable(KB kb, OccAgent agent, Predicate<PathChange> pathFilter,
			IGlobalTarget globalTarget, Estimate.DoorToGoalValue dist);

	/**
	 * The local path (seeks plus edges) to the target, or null.
	 */
	LocallyQuickest.LQuickPath getLocalPath(KB kb, OccAgent agent, Predicate<PathChange> pathFilter,
			IGlobalTarget globalTarget, Estimate.DoorToGoalValue dist);

	/**
	 * Expected queueing time at the target.
	 */
	double getLocalQueueTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate localTimeEstimate,
			double localPathDist, double arrivalTime, Estimate.DoorToGoalValue dist);

	/**
	 * Expected walking time to the target (plus the wait for a closed door).
	 */
	double getLocalTravelTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate localTimeEstimate,
			double localPathDist);
}
