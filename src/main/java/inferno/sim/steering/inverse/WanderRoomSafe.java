package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * Wraps an idle scheme: it uses the scheme while the agent is in the rooms and the planner to bring
 * the agent back otherwise.
 */
public class WanderRoomSafe implements ISeekCalc, Serializable {
	private static final long serialVersionUID = 1L;
	private final ASeek d_scheme;
	private final Collection<ANode> d_rooms;
	private final IPathPlanner d_planner;

	/**
	 * @param scheme the idle scheme used inside the rooms
	 * @param rooms the rooms
	 * @param planner plans the way back into the rooms
	 */
	public WanderRoomSafe(ASeek scheme, Collection<ANode> rooms, IPathPlanner planner) {
		d_scheme = scheme;
		d_rooms = rooms;
		d_planner = planner;
	}

	@Override
	public void doorCrossed(double lastSimTime, OccAgent oa, DoorQueue dq) {
		throw new UnsupportedOperationException("not written yet");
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

	@Override
	public void init(KB kb, OccInfo info, IParametric3D seekCurve) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public IdleSeparation getSeparation(KB kb, OccAgent oa) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public SeekInfo getSeekInfo(KB kb, OccInfo info, SeekCurve seekCurve) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public double getSensingFOV(KB kb, OccInfo info) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Vector3d[] getSeekDirs(KB kb, OccInfo info, SeekInfo seekInfo, IdleSeparation separation) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d preferred, Vector3d actual) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public double[] getCost(KB kb, OccInfo info, Senses senses, SeekInfo seekInfo,
			Vector3d predictDir, Vector3d modelDir) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public BehaviorWeights getWeights(KB kb, OccInfo info) {
		throw new UnsupportedOperationException("not written yet");
	}
}
