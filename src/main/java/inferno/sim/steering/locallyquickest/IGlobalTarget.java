package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;

import java.util.Collection;
import java.util.concurrent.Future;

/**
 * The final goal of a locally-quickest plan (a point or a set of rooms); it lists the local targets
 * in the current room and gives door-to-goal distances.
 */
public interface IGlobalTarget {
	/**
	 * Drops cached state.
	 */
	void invalidate();

	/**
	 * True if the target's room changed since the last call.
	 */
	boolean getHasChangedRooms(KB kb, OccAgent agent);

	/**
	 * The local targets that end the trip inside curRoom (empty if none).
	 */
	Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent, ANode curRoom);

	/**
	 * True if reaching localTarget reaches this goal itself.
	 */
	boolean isLocalTarget(ILocalTarget localTarget);

	/**
	 * The distance (and route) from the given door to this goal, computed asynchronously.
	 */
	Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent agent,
			LocalDoorTarget localAgentTarget, ANode curRoom);
}
