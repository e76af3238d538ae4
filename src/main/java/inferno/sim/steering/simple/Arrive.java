package inferno.sim.steering.simple;

import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.Collections;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;

/**
 * Non-reactive steering that moves the agent straight to a target point and stops there (idle
 * goals).
 */
public class Arrive implements ISteeringBehavior, Serializable {
	private static final long serialVersionUID = 1L;
	private final ITpSource d_target;

	/**
	 * @param target source of the point to arrive at
	 */
	public Arrive(ITpSource target) {
		d_target = target;
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		return Double.POSITIVE_INFINITY;
	}

	@Override
	public void doorCrossed(double time, OccAgent agent, DoorQueue crossedQueue) {
	}

	/** A one-point path to the target (as the reactive idle seek has), or null when it has no point. */
	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		TriPoint tp = d_target.getTriPoint();
		// A new one-point follower on every call, or null when the target has no point.
		return tp == null ? null : new PathFollow(Collections.singletonList(tp));
	}

	/**
	 * The line from the agent to the target.
	 * @throws LostException when the target has no point
	 */
	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		TriPoint tp = d_target.getTriPoint();
		if (tp == null)
			throw new LostException();
		// The target is read again each time, so a target that moves is followed.
		return new SeekCurve(new LineSeg3D(new Point3d(agent.getPos()), new Point3d(tp.p)), null);
	}

	/**
	 * Toward the target at full speed, slowing so as to stop on it; the agent walks a one-point
	 * path to it, so it does not overshoot.
	 */
	@Override
	public Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve, Predicate<OccAgent> acceptFilter) {
		TriPoint tp = d_target.getTriPoint();
		Point3d pos = agent.getPos();
		// The height difference is dropped, so the agent moves only in the horizontal plane.
		Vector3d dir = new Vector3d(tp.p.x - pos.x, tp.p.y - pos.y, 0);
		double dist = dir.length();
		Vector3d vel = new Vector3d();
		Vector3d orient = agent.getDirFacing();
		// Within 1e-6 of the target the agent stands still and keeps its facing. This also avoids
		// dividing by zero below.
		if (dist > 1e-6) {
			dir.scale(1 / dist);
			orient = dir;
			// The highest speed from which it can still stop on the target, from v² = 2ad. For
			// example, 2 m/s² with 0.25 m left gives sqrt(1) = 1 m/s.
			double stop = Math.sqrt(2 * agent.getMaxStopAccel(kb) * dist);
			vel.scale(Math.min(OccAgent.getMaxVel(kb, agent.getOcc(), dir), stop), dir);
		}
		return new Steer(getPathFollow(agent), vel, orient, agent.getOcc().priority, 1.0,
				acceptFilter);
	}
}
