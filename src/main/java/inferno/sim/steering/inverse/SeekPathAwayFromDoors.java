package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.util.Collection;

/**
 * Idle behaviour that moves the agent into the rooms and away from doorways.
 */
public class SeekPathAwayFromDoors extends ASeek {
	private static final long serialVersionUID = 1L;
	private final Collection<ANode> d_rooms;
	private final boolean d_useCurrentRoom;

	/**
	 * @param kb knowledge base
	 * @param agent the idle agent
	 * @param rooms the rooms to stay in
	 * @param useCurrentRoom true to avoid moving between rooms
	 */
	public SeekPathAwayFromDoors(KB kb, OccAgent agent, Collection<ANode> rooms,
			boolean useCurrentRoom) {
		super(kb, agent, agent.getOcc().radius);
		d_rooms = rooms;
		d_useCurrentRoom = useCurrentRoom;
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
