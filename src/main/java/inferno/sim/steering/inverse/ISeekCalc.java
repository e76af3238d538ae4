package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * Seek calculator that NavigateMesh (reactive steering) uses: it makes the seek curve, the candidate
 * directions and the seek cost of each.
 */
public interface ISeekCalc extends Serializable {
	/**
	 * Notice that the agent crossed a door.
	 */
	void doorCrossed(double lastSimTime, OccAgent oa, DoorQueue dq);

	/**
	 * Makes the curve toward the current seek point.
	 * @throws LostException if the agent can no longer find itself on its path
	 */
	SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException;

	/**
	 * The path follower in use, or null.
	 */
	PathFollow getPathFollow(OccAgent oa);

	/**
	 * Sim time until which this seek stays valid.
	 */
	double getTimeLimit(KB kb, OccAgent oa);

	/**
	 * Per-step set-up before the other calls.
	 */
	void init(KB kb, OccInfo info, IParametric3D seekCurve);

	/**
	 * The separation helper for this step.
	 */
	IdleSeparation getSeparation(KB kb, OccAgent oa);

	/**
	 * Seek direction (null = stand still) and whether the agent is still seeking.
	 */
	SeekInfo getSeekInfo(KB kb, OccInfo info, SeekCurve seekCurve);

	/**
	 * Field of view in radians for sensing neighbours (PI ahead, 2*PI all around).
	 */
	double getSensingFOV(KB kb, OccInfo info);

	/**
	 * The candidate directions in order; [0] is the preferred one and entries may be null (stand
	 * still).
	 */
	Vector3d[] getSeekDirs(KB kb, OccInfo info, SeekInfo seekInfo, IdleSeparation separation);

	/**
	 * False if a wall-adjusted direction turns too far from the preferred one.
	 */
	boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d preferred, Vector3d actual);

	/**
	 * {cost, max speed} of moving in modelDir (may be null) given the preferred direction
	 * predictDir.
	 */
	double[] getCost(KB kb, OccInfo info, Senses senses, SeekInfo seekInfo, Vector3d predictDir,
			Vector3d modelDir);

	/**
	 * The weights of the cost terms for this agent.
	 */
	BehaviorWeights getWeights(KB kb, OccInfo info);
}
