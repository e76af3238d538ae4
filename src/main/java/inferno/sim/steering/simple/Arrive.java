package inferno.sim.steering.simple;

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
import java.util.function.Predicate;

/**
 * Non-reactive steering that moves the agent to a target point and stops there (idle goals).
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
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void doorCrossed(double time, OccAgent agent, DoorQueue crossedQueue) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve, Predicate<OccAgent> acceptFilter) {
		throw new UnsupportedOperationException("not written yet");
	}
}
