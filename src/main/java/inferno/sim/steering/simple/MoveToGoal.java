package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Non-reactive (SFPE mode) steering that moves the agent straight along its planned path.
 */
public class MoveToGoal implements ISteeringBehavior, Serializable {
	private static final long serialVersionUID = 1L;
	private final OccAgent d_agent;
	private final IPathPlanner d_planner;

	/**
	 * @param kb knowledge base
	 * @param agent the agent to move
	 * @param planner plans the path to follow
	 */
	public MoveToGoal(KB kb, OccAgent agent, IPathPlanner planner) {
		d_agent = agent;
		d_planner = planner;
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
