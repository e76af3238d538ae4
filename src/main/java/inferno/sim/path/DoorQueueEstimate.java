package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The predicted queues of agents approaching one door, one per direction, with their flowrates.
 */
public class DoorQueueEstimate implements Serializable {
	private static final long serialVersionUID = 1L;

	private final WingedEdge d_door;
	/**
	 * Both fields are volatile and update swaps in whole new queues. A getQueue caller, which
	 * takes no lock, therefore sees one complete queue, never a half-built one.
	 */
	private volatile OccQueue d_positive = new OccQueue();
	private volatile OccQueue d_negative = new OccQueue();
	/**
	 * NaN means no update has run yet. The first update only records the counts, and the measured
	 * flow stays 0.
	 */
	private double d_lastTime = Double.NaN;
	private int d_lastCountPos, d_lastCountNeg;
	private double d_actualPos, d_actualNeg;

	/** An estimate for the door edge, with empty queues. */
	DoorQueueEstimate(WingedEdge door) {
		d_door = door;
	}

	/** The estimated queue of agents that will cross in direction dir. */
	public OccQueue getQueue(DoorDir dir) {
		return dir == DoorDir.POSITIVE ? d_positive : d_negative;
	}

	/**
	 * Replaces the queues with the agents heading for the door in each direction, and measures
	 * the flow through the door since the previous update.
	 */
	synchronized void update(KB kb, List<QueueEntry> positive, List<QueueEntry> negative) {
		ANode node = d_door.data.node;
		DoorQueue dq = node.doorQueue;
		double t = kb.getCurrentSimTime();
		// A door without a DoorQueue counts no crossings, so its measured flow stays 0.
		int countPos = dq == null ? 0 : dq.getUsage(DoorDir.POSITIVE).get();
		int countNeg = dq == null ? 0 : dq.getUsage(DoorDir.NEGATIVE).get();
		// Requiring t > d_lastTime avoids dividing by zero when two updates share a time. In that
		// case the previous measured flow is kept. For example, 10 crossings at t=2 and 16 at t=5
		// give (16-10)/(5-2) = 2 persons/s.
		if (!Double.isNaN(d_lastTime) && t > d_lastTime) {
			d_actualPos = (countPos - d_lastCountPos) / (t - d_lastTime);
			d_actualNeg = (countNeg - d_lastCountNeg) / (t - d_lastTime);
		}
		d_lastTime = t;
		d_lastCountPos = countPos;
		d_lastCountNeg = countNeg;
		d_positive = new OccQueue(kb, node, positive, flowrate(kb, dq, DoorDir.POSITIVE, d_actualPos));
		d_negative = new OccQueue(kb, node, negative, flowrate(kb, dq, DoorDir.NEGATIVE, d_actualNeg));
	}

	private static Flowrate flowrate(KB kb, DoorQueue dq, DoorDir dir, double actual) {
		// With no DoorQueue the nominal flowrate is unlimited, and so is the optimistic one.
		double nominal = dq == null ? Double.POSITIVE_INFINITY : dq.getNominalFlowrate(kb, dir);
		// The optimistic figure is the larger of the measured and nominal flowrates.
		return new Flowrate(nominal, actual, Math.max(actual, nominal));
	}

	/**
	 * The agents predicted to use a door in one direction, nearest to the door first, with the
	 * start of the real queue and the flowrate of that direction.
	 */
	public static class OccQueue implements Serializable {
		private static final long serialVersionUID = 1L;

		private final List<QueueEntry> d_entries;
		private final int d_queueBegin;
		private final Flowrate d_flowrate;

		/**
		 * This is the state before the first update: no entries, no queue start and all flowrates
		 * 0.
		 */
		private OccQueue() {
			d_entries = Collections.emptyList();
			d_queueBegin = -1;
			d_flowrate = new Flowrate(0, 0, 0);
		}

		private OccQueue(KB kb, ANode doorNode, List<QueueEntry> entries, Flowrate flowrate) {
			d_entries = new ArrayList<>(entries);
			// The caller's list is copied, then sorted nearest first. The sort is stable, so equal
			// distances keep their given order.
			d_entries.sort(Comparator.comparingDouble(e -> e.dist));
			int begin = -1;
			// The loop stops at the first agent that is really queuing. Any agents nearer the door
			// than that one are still approaching.
			for (int i = 0; i < d_entries.size() && begin == -1; ++i)
				if (isQueuing(kb, d_entries.get(i).occ, doorNode))
					begin = i;
			d_queueBegin = begin;
			d_flowrate = flowrate;
		}

		/** The number of entries. */
		public int size() {
			return d_entries.size();
		}

		/** The entry at index i, nearest to the door first. */
		public QueueEntry get(int i) {
			return d_entries.get(i);
		}

		/** The index of the first entry that is really queuing, or -1 when none is. */
		public int getQueueBegin() {
			return d_queueBegin;
		}

		/** The flowrate figures of this direction. */
		public Flowrate getFlowrate() {
			return d_flowrate;
		}

		/**
		 * The agent's index in the queue; if it is absent, -(insertion point)-1 for an agent at
		 * distance dist.
		 */
		public int getQueuePosition(OccAgent agent, double dist) {
			int ins = d_entries.size();
			// Agents are matched by identity.
			for (int i = 0; i < d_entries.size(); ++i) {
				QueueEntry e = d_entries.get(i);
				if (e.occ == agent)
					return i;
				// The insertion point is the first entry strictly farther than dist, so an absent
				// agent goes after entries at an equal distance. For example, with distances 1, 3,
				// 5 and dist 3 it returns -3.
				if (ins == d_entries.size() && e.dist > dist)
					ins = i;
			}
			// This is the same encoding as Collections.binarySearch: with no farther entry,
			// -(size)-1 is returned.
			return -ins - 1;
		}

		/** True if the agent is queuing at that door node now (it stands in the door node). */
		public static boolean isQueuing(KB kb, OccAgent agent, ANode doorNode) {
			return agent.getOcc().curNode == doorNode;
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
