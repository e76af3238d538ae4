package inferno.sim.steering;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * Per-step movement controller of an agent: it makes a seek curve, then a Steer (desired velocity
 * and orientation) along it.
 */
public interface ISteeringBehavior {
	/**
	 * Sim time until which this behaviour stays valid (infinite = until replaced).
	 */
	double getTimeLimit(KB kb, OccAgent agent);

	/**
	 * Notice that the agent crossed a door.
	 */
	void doorCrossed(double time, OccAgent agent, DoorQueue crossedQueue);

	/**
	 * The path follower in use, or null.
	 */
	PathFollow getPathFollow(OccAgent agent);

	/**
	 * Makes the curve to follow this step.
	 * @throws LostException if the agent can no longer find itself on its path
	 */
	SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException;

	/**
	 * Computes this step's movement request.
	 */
	Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve, Predicate<OccAgent> acceptFilter);
}
