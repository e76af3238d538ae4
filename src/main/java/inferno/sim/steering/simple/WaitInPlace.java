/*
 * Holds the agent still: each step it gives zero velocity with the current facing, no path to
 * follow and no time limit, and it keeps no state, so one shared instance serves every agent.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;

/**
 * Steering that keeps the agent standing where it is.
 */
public class WaitInPlace implements ISteeringBehavior, Serializable {
	private static final long serialVersionUID = 1L;

	/** The shared instance. */
	public static final WaitInPlace INSTANCE = new WaitInPlace();

	/**
	 * Private, so callers use INSTANCE.
	 */
	private WaitInPlace() {
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		// Infinite, as Arrive and MoveToGoal also return.
		return Double.POSITIVE_INFINITY;
	}

	@Override
	public void doorCrossed(double time, OccAgent agent, DoorQueue crossedQueue) {
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		return null;
	}

	/** A short curve from the agent along the way it faces. */
	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		Point3d to = new Point3d(agent.getPos());
		// The facing vector is added unscaled, so the curve is as long as that vector.
		to.add(agent.getDirFacing());
		return new SeekCurve(new LineSeg3D(new Point3d(agent.getPos()), to), null);
	}

	/** Zero velocity, keeping the facing. */
	@Override
	public Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve, Predicate<OccAgent> acceptFilter) {
		// The path follow is null, matching getPathFollow, and seekCurve is never read.
		return new Steer(null, new Vector3d(), agent.getDirFacing(), agent.getOcc().priority, 1.0, acceptFilter);
	}
}
