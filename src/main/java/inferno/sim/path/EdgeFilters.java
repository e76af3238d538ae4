package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Ready-made edge filters for path search and obstruction tests. The filters are serializable,
 * since seeks keep them.
 */
public class EdgeFilters {
	private EdgeFilters() {}

	/** Accepts every edge. */
	public static Predicate<WingedEdge> acceptAll() {
		// The intersection cast makes the lambda serializable, so a seek holding it can be
		// serialized.
		return (Predicate<WingedEdge> & Serializable) e -> true;
	}

	/** Accepts non-door edges, and door edges whose door node the filter accepts. */
	public static Predicate<WingedEdge> filterDoors(Predicate<ANode> doorNodeFilter) {
		// This filter serializes only if doorNodeFilter does, since the lambda captures it.
		return (Predicate<WingedEdge> & Serializable) e -> !e.isDoor() || doorNodeFilter.test(e.data.node);
	}

	/** Rejects exit edges and accepts every other edge. */
	public static Predicate<WingedEdge> rejectAllExits() {
		return (Predicate<WingedEdge> & Serializable) e -> !e.isExit();
	}

	/** Rejects the edges of doors that have a finite (queueing) flowrate in kb; accepts every other edge. */
	public static Predicate<WingedEdge> rejectAllFlowrateDoors(KB kb) {
		// Only the POSITIVE direction is checked. The lambda captures kb, so kb must be
		// serializable along with it.
		return (Predicate<WingedEdge> & Serializable) e -> !e.isDoor() || e.data.node.doorQueue == null
				|| !e.data.node.doorQueue.isQueueable(kb, DoorDir.POSITIVE);
	}
}
