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

/**
 * Steering that keeps the agent standing where it is.
 */
public class WaitInPlace implements ISteeringBehavior, Serializable {
	private static final long serialVersionUID = 1L;

	/** The shared instance. */
	public static final WaitInPlace INSTANCE = new WaitInPlace();

	private WaitInPlace() {
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		return Double.POSITIVE_INFINITY;
	}

	@Override
	public void doorCrossed(double time, OccAgent agent, DoorQueue crossedQueue) {
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		return null;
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
