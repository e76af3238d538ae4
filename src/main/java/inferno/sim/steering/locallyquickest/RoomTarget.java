package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.Future;

/**
 * Global target made of a set of destination rooms.
 */
public class RoomTarget implements IGlobalTarget, Serializable {
	private static final long serialVersionUID = 1L;
	private final Collection<ANode> d_rooms;

	/**
	 * @param rooms the destination rooms
	 */
	public RoomTarget(Collection<ANode> rooms) {
		d_rooms = rooms;
	}

	@Override
	public void invalidate() {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public boolean getHasChangedRooms(KB kb, OccAgent agent) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent, ANode curRoom) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public boolean isLocalTarget(ILocalTarget localTarget) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent agent,
			LocalDoorTarget localAgentTarget, ANode curRoom) {
		throw new UnsupportedOperationException("not written yet");
	}
}
