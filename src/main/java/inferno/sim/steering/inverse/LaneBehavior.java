package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Lane-following cost term: in counterflow (agents ahead come the other way) the agent keeps to the
 * right of its seek direction, so opposing streams form lanes and pass each other.
 */
public class LaneBehavior implements Serializable {
	private static final long serialVersionUID = 1L;
	/** How far ahead (m) opposing agents count. */
	private static final double RANGE = 4.0;

	private final List<OccAgent> d_counterflow = new ArrayList<>();
	private final Vector3d d_seekDir;
	private double d_lastCost;

	/**
	 * Sets up the term for this pass.
	 */
	public LaneBehavior(KB kb, OccInfo oi, Senses senses, SeekInfo si, boolean notSeparating) {
		d_seekDir = new Vector3d(si.seekDir);
		// A separating agent collects no counterflow, so getCost has no opinion for it.
		if (!notSeparating)
			return;
		Point3d pos = oi.oa.getPos();
		for (OccAgent n : senses.getAllNearOccs()) {
			Point3d np = n.getPos();
			double along = (np.x - pos.x) * d_seekDir.x + (np.y - pos.y) * d_seekDir.y;
			// Only neighbours ahead along the seek direction within 4 m count; sideways distance
			// is not limited.
			if (along <= 0 || along > RANGE)
				continue;
			// Waiting neighbours never count as counterflow.
			Vector3d nd = n.isWaiting(kb) ? null : Senses.getSeekDir(n);
			if (nd != null && senses.getCounterflowStatus(kb, oi.oa, si, n, nd))
				d_counterflow.add(n);
		}
	}

	/**
	 * The extra neighbour filter lane following needs, or null: it uses the main neighbours.
	 */
	public static Senses.AgentFilter getAgentFilter(OccInfo oi, SeekInfo seekInfo) {
		return null;
	}

	/**
	 * {cost, max speed} for dir, or null for no opinion (no counterflow): turning left of the seek
	 * direction costs up to 1, standing still 0.5.
	 */
	public double[] getCost(Vector3d dir) {
		if (d_counterflow.isEmpty())
			return null;
		if (dir == null)
			d_lastCost = 0.5;
		else
			d_lastCost = Math.max(0, d_seekDir.x * dir.y - d_seekDir.y * dir.x);
		// MAX_VALUE: this term never limits speed.
		return new double[] { d_lastCost, Double.MAX_VALUE };
	}

	/**
	 * True if the agent moves against a lane.
	 */
	public boolean isInCounterFlow() {
		return !d_counterflow.isEmpty();
	}

	/**
	 * True if the agent leads a lane and so acts with raised priority; lanes here have no leader.
	 */
	public boolean isRaisedPriority() {
		return false;
	}

	/**
	 * Reports the opposing agents when they made the last direction costly (highCostOccs may be
	 * null).
	 */
	public void updateHighCostOccupants(Consumer<OccAgent> highCostOccs) {
		// Uses the cost of the last getCost call, so it must follow that call.
		if (highCostOccs != null && d_lastCost > 0)
			d_counterflow.forEach(highCostOccs);
	}
}
