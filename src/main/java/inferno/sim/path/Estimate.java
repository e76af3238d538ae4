package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * Path and travel-time estimates shared by the agents of a KB (distance fields, door-to-goal
 * distances and door queue estimates), kept by background workers that must be paused whenever
 * the KB may change.
 */
public class Estimate implements Serializable {
	private static final long serialVersionUID = 1L;

	private final KB d_kb;

	/** Estimates for the KB. */
	public Estimate(KB kb) {
		d_kb = kb;
	}

	/** Builds the initial estimates; called before the agents are initialised. */
	public void init() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Blocks until the background estimate workers are paused. */
	public void pauseWorkers() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Lets the background estimate workers run again. */
	public void resumeWorkers() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Refreshes the door queue estimates from the current queues. */
	public void updateDoorQueues() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The queue estimate of a door edge, or null when the door has none. */
	public DoorQueueEstimate getQueue(WingedEdge door) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The (cached) distance field inside room toward door. */
	public DistanceField getDistanceField(KB kb, ANode room, WingedEdge door) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The shortest distance and route from door to the target point, under pathFilter, computed
	 * asynchronously.
	 */
	public Future<DoorToGoalValue> doorToPointDistance(Mesh mesh, WingedEdge door,
			ITpSource target, ANode curRoom, Predicate<PathChange> pathFilter) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * A distance field over a room toward one door.
	 */
	public static class DistanceField implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The vector from loc toward the door, whose length is the distance along the field. */
		public Vector3d getValue(TriPoint loc) {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	/**
	 * The distance and route from a door to the final goal.
	 */
	public static class DoorToGoalValue implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The remaining door-to-goal distance. */
		public final double dist;
		/** The remaining door-to-goal route. */
		public final List<TriEdge> path;

		/** Stores the distance and the route. */
		public DoorToGoalValue(double dist, List<TriEdge> path) {
			this.dist = dist;
			this.path = path;
		}

		/** The first edge crossed after door on the route to the goal, or null (e.g. for an exit). */
		public TriEdge getFirstEdge(WingedEdge door) {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
