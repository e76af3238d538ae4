package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.util.Collection;

/**
 * Idle behaviour for finite-capacity rooms: the agent wanders inside the given rooms.
 */
public class WanderRoom extends ASeek {
	private static final long serialVersionUID = 1L;
	private final Collection<ANode> d_rooms;

	/**
	 * @param kb knowledge base
	 * @param agent the wandering agent
	 * @param rooms the rooms to wander in
	 */
	public WanderRoom(KB kb, OccAgent agent, Collection<ANode> rooms) {
		super(kb, agent, agent.getOcc().radius);
		d_rooms = rooms;
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent oa) {
		throw new UnsupportedOperationException("not written yet");
	}
}
