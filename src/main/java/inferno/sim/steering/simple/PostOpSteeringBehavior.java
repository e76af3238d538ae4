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
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Delegates every call to an inner steering behaviour and attaches an operation to each Steer, to
 * run right after the agent moves.
 */
public class PostOpSteeringBehavior implements ISteeringBehavior, Serializable {
	private static final long serialVersionUID = 1L;
	private final ISteeringBehavior d_inner;
	/**
	 * Held as a field, so it must itself be Serializable for this behaviour to serialize.
	 */
	private final BiConsumer<KB, OccAgent> d_postOp;

	/**
	 * @param inner the behaviour that does the steering
	 * @param postOp operation run after the agent moves (must be Serializable)
	 */
	public PostOpSteeringBehavior(ISteeringBehavior inner, BiConsumer<KB, OccAgent> postOp) {
		// Every call except steer passes straight through, so the inner behaviour keeps its own
		// state and time limit.
		d_inner = inner;
		d_postOp = postOp;
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		return d_inner.getTimeLimit(kb, agent);
	}

	@Override
	public void doorCrossed(double time, OccAgent agent, DoorQueue crossedQueue) {
		d_inner.doorCrossed(time, agent, crossedQueue);
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		return d_inner.getPathFollow(agent);
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		return d_inner.generateSeekCurve(kb, agent);
	}

	@Override
	public Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve, Predicate<OccAgent> acceptFilter) {
		// The operation is attached to every Steer, so it runs after every step, not only once.
		return d_inner.steer(kb, agent, seekCurve, acceptFilter).applyPostOp(d_postOp);
	}
}
