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
 * the agent back otherwise. Each step's generateSeekCurve picks the one the other calls go to.
 */
public class WanderRoomSafe implements ISeekCalc, Serializable {
	private static final long serialVersionUID = 1L;
	private final ASeek d_scheme;
	private final Collection<ANode> d_rooms;
	private final IPathPlanner d_planner;
	private Seek d_back;
	/**
	 * Starts as the scheme, so calls made before the first generateSeekCurve go to the scheme.
	 */
	private ISeekCalc d_active;

	/**
	 * @param scheme the idle scheme used inside the rooms
	 * @param rooms the rooms
	 * @param planner plans the way back into the rooms
	 */
	public WanderRoomSafe(ASeek scheme, Collection<ANode> rooms, IPathPlanner planner) {
		d_scheme = scheme;
		d_rooms = rooms;
		d_planner = planner;
		d_active = scheme;
	}

	@Override
	public void doorCrossed(double lastSimTime, OccAgent oa, DoorQueue dq) {
		d_active.doorCrossed(lastSimTime, oa, dq);
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		// Room membership is decided by the occupant's current node alone.
		if (d_rooms.contains(oa.getOcc().curNode)) {
			d_active = d_scheme;
		} else {
			// Created at the first time outside the rooms and reused on later exits, so it keeps
			// its state between them.
			if (d_back == null)
				d_back = new Seek(kb, oa, d_planner, Double.NaN);
			d_active = d_back;
		}
		// Every other method goes to the behaviour picked here, so those calls follow the choice
		// made at the last seek-curve step.
		return d_active.generateSeekCurve(kb, oa);
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa) {
		return d_active.getPathFollow(oa);
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent oa) {
		return d_active.getTimeLimit(kb, oa);
	}

	@Override
	public void init(KB kb, OccInfo info, IParametric3D seekCurve) {
		d_active.init(kb, info, seekCurve);
	}

	@Override
	public IdleSeparation getSeparation(KB kb, OccAgent oa) {
		return d_active.getSeparation(kb, oa);
	}

	@Override
	public SeekInfo getSeekInfo(KB kb, OccInfo info, SeekCurve seekCurve) {
		return d_active.getSeekInfo(kb, info, seekCurve);
	}

	@Override
	public double getSensingFOV(KB kb, OccInfo info) {
		return d_active.getSensingFOV(kb, info);
	}

	@Override
	public Vector3d[] getSeekDirs(KB kb, OccInfo info, SeekInfo seekInfo, IdleSeparation separation) {
		return d_active.getSeekDirs(kb, info, seekInfo, separation);
	}

	@Override
	public boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d preferred, Vector3d actual) {
		return d_active.isDirectionAllowed(kb, oa, preferred, actual);
	}

	@Override
	public double[] getCost(KB kb, OccInfo info, Senses senses, SeekInfo seekInfo,
			Vector3d predictDir, Vector3d modelDir) {
		return d_active.getCost(kb, info, senses, seekInfo, predictDir, modelDir);
	}

	@Override
	public BehaviorWeights getWeights(KB kb, OccInfo info) {
		return d_active.getWeights(kb, info);
	}
}
