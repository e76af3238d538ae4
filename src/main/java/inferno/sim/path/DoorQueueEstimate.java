package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * The predicted queues of agents approaching one door, one per direction, with their flowrates.
 */
public class DoorQueueEstimate implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The estimated queue of agents that will cross in direction dir. */
	public OccQueue getQueue(DoorDir dir) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The agents predicted to use a door in one direction, nearest to the door first, with the
	 * start of the real queue and the flowrate of that direction.
	 */
	public static class OccQueue implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The number of entries. */
		public int size() {
			throw new UnsupportedOperationException("not written yet");
		}

		/** The entry at index i, nearest to the door first. */
		public QueueEntry get(int i) {
			throw new UnsupportedOperationException("not written yet");
		}

		/** The index of the first entry that is really queuing, or -1 when none is. */
		public int getQueueBegin() {
			throw new UnsupportedOperationException("not written yet");
		}

		/** The flowrate figures of this direction. */
		public Flowrate getFlowrate() {
			throw new UnsupportedOperationException("not written yet");
		}

		/**
		 * The agent's index in the queue; if it is absent, -(insertion point)-1 for an agent at
		 * distance dist.
		 */
		public int getQueuePosition(OccAgent agent, double dist) {
			throw new UnsupportedOperationException("not written yet");
		}

		/** True if the agent is queuing at that door node now. */
		public static boolean isQueuing(KB kb, OccAgent agent, ANode doorNode) {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	/**
	 * One agent in an OccQueue, with its distance to the door.
	 */
	public static class QueueEntry implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The agent's distance to the door. */
		public final double dist;
		/** The agent. */
		public final OccAgent occ;

		/** Stores the distance and the agent. */
		public QueueEntry(double dist, OccAgent occ) {
			this.dist = dist;
			this.occ = occ;
		}
	}

	/**
	 * The flowrate figures of one door direction, in persons per second.
	 */
	public static class Flowrate implements Serializable {
		private static final long serialVersionUID = 1L;

		private final double d_nominal;
		private final double d_actual;
		private final double d_optimistic;

		/** Stores the three figures. */
		public Flowrate(double nominal, double actual, double optimistic) {
			d_nominal = nominal;
			d_actual = actual;
			d_optimistic = optimistic;
		}

		/** The door's nominal flowrate. */
		public double getNominal() {
			return d_nominal;
		}

		/** The flowrate measured recently. */
		public double getActual() {
			return d_actual;
		}

		/** An optimistic estimate of the coming flowrate. */
		public double getOptimistic() {
			return d_optimistic;
		}
	}
}
