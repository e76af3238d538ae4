package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.Steer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Cost term for avoiding neighbouring agents, plus the free-pass decision for an agent blocked by
 * others.
 */
public class AvoidOccs {
	/** Look-ahead time (s) for contacts with neighbours. */
	static final double HORIZON = 2.0;
	/** Cost of moving into a neighbour already touched (more than any turn away). */
	private static final double CONTACT_COST = 2.0;
	/** Gap (m) within which an agent makes way for a higher ranked one coming at it. */
	private static final double YIELD_GAP = 0.5;

	/**
	 * Neighbours that pass the collision filter, fixed for this pass. getCost narrows them further
	 * with acceptNeighbor.
	 */
	private final List<OccAgent> d_neighbors = new ArrayList<>();
	private final boolean d_predict;
	private final double d_stepTime;

	/**
	 * Sets up the term for this pass; predict true predicts the neighbours' motion from their
	 * velocity, false treats them as standing.
	 */
	public AvoidOccs(KB kb, OccInfo oi, Senses senses, SeekInfo si, double sepDist, boolean predict) {
		for (OccAgent n : senses.getAllNearOccs())
			if (oi.collisionFilter == null || oi.collisionFilter.test(n))
				d_neighbors.add(n);
		d_predict = predict;
		// The 0.1 s floor keeps the speed-cap divisor positive when reacTime is 0 or negative.
		d_stepTime = Math.max(oi.oa.getOcc().reacTime, 0.1);
	}

	/**
	 * How far neighbours must be sensed for avoidance.
	 */
	public static double getSensingRadius(KB kb, OccInfo oi, double sepDist) {
		// Both agents may close at full speed over the horizon. At 1.2 m/s that adds 4.8 m beyond
		// the radius and gap.
		return oi.oa.getRadius() + sepDist + 2 * oi.cache.maxVel * HORIZON;
	}

	/**
	 * {cost, max speed} of dir against the accepted neighbours, or null for no opinion; reports
	 * blocking agents to highCostOccs (may be null). The cost grows as the first contact on the
	 * look-ahead nears; the speed is held so that the gap to a neighbour in the way closes at most
	 * by half within one steering interval. Standing still costs only when a higher ranked agent
	 * comes at this one.
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, Vector3d dir,
			Predicate<OccAgent> acceptNeighbor, double sepDist, Consumer<OccAgent> highCostOccs) {
		if (d_neighbors.isEmpty())
			return null;
		Point3d pos = oi.oa.getPos();
		double myR = oi.shapeAgents != null ? oi.shapeAgents.getEnclosingRadius() : oi.oa.getRadius();
		double speed = oi.cache.maxVel;
		double vx = dir == null ? 0 : dir.x * speed;
		double vy = dir == null ? 0 : dir.y * speed;
		double cost = 0;
		double cap = speed;
		for (OccAgent n : d_neighbors) {
			if (acceptNeighbor != null && !acceptNeighbor.test(n))
				continue;
			int rank = InvSteerUtil.compare(kb, oi, n);
			// When standing, only neighbours that rank above this agent (rank < 0) matter.
			if (dir == null && rank >= 0)
				continue;
			Point3d np = n.getPos();
			double px = np.x - pos.x, py = np.y - pos.y;
			double dist = Math.hypot(px, py);
			double r = myR + n.getRadius();
			Vector3d nv = d_predict ? n.getVel() : new Vector3d();
			// Relative velocity is the neighbour's minus this agent's. Unpredicted neighbours
			// count as standing.
			double tc = InvSteerUtil.timeToContact(px, py, nv.x - vx, nv.y - vy, r);
			double c;
			if (tc == 0) {
				// touching already: moving into the neighbour, or standing before a higher ranked one, costs
				c = (dir == null || dir.x * px + dir.y * py > 0) ? CONTACT_COST : 0;
			} else {
				// Linear in time to contact: contact 0.5 s ahead on the 2 s horizon costs 0.75.
				c = tc < HORIZON ? 1 - tc / HORIZON : 0;
			}
			if (dir == null && tc > 0) {
				// a higher ranked neighbour heading this way close by: make way
				Vector3d nd = Senses.getSeekDir(n);
				double gap = dist - r;
				// A negative dot means the neighbour's seek direction points at this agent. A gap
				// of 0.25 m gives a cost of 1.0.
				if (nd != null && nd.x * px + nd.y * py < 0 && gap < YIELD_GAP)
					c = Math.max(c, CONTACT_COST * (1 - gap / YIELD_GAP));
			}
			if (rank > 0)
				c *= 0.25;   // the lower ranked neighbour gives way
			if (dir != null && dist > 1e-9) {
				double toward = (dir.x * px + dir.y * py) / dist;
				double lateral = Math.abs(dir.x * py - dir.y * px);
				// Only neighbours ahead and within the combined radius across the line of motion
				// limit the speed.
				if (toward > 0 && lateral < r) {
					// close half the gap in one steering interval at most, and be able to stop in it;
					// half of the neighbour's speed away from the agent is taken as kept
					double away = Math.max(0, (nv.x * px + nv.y * py) / dist) / 2;
					double gap = Math.max(0, dist - r);
					// Dividing by toward turns the allowed closing speed into speed along dir. For
					// a 1 m gap and a 0.5 s interval, head-on, closing is held to 1 m/s.
					double v = (Math.min(0.5 * gap / d_stepTime, InvSteerUtil.getMaxVelToStop(kb, oi, 0.5 * gap, 0))
							+ away) / toward;
					if (v < cap)
						cap = v;
					// Pressed against a neighbour in the way with no other cost still counts as
					// contact.
					if (c == 0 && gap < 1e-3)
						c = CONTACT_COST;
				}
			}
			if (c > 0 && highCostOccs != null)
				highCostOccs.accept(n);
			// The cost is that of the worst single neighbour, not a sum.
			cost = Math.max(cost, c);
		}
		return new double[] { cost, Math.max(0, cap) };
	}

	/**
	 * Decides whether the blocked agent may push through: it may when every agent it avoids ranks
	 * lower, or moves away from it; otherwise it keeps avoiding the nearest one that blocks it.
	 */
	public static FreePassResult getFreePass(KB kb, OccAgent oa, Senses senses, OccAgent[] avoidOccs,
			SeekInfo seekInfo, boolean isLaneLeader) {
		OccAgent blocker = null;
		double best = Double.MAX_VALUE;
		Point3d pos = oa.getPos();
		for (OccAgent a : avoidOccs) {
			if (a == null)
				continue;
			// A neighbour of a lower priority level than this agent never blocks it.
			if (OccPriority.compareLevels(oa.getPriority(kb), a.getPriority(kb)) > 0)
				continue;
			Point3d ap = a.getPos();
			Vector3d av = a.getVel();
			// Moving away only excuses a neighbour that is not itself avoiding this agent.
			if (av.x * (ap.x - pos.x) + av.y * (ap.y - pos.y) > 1e-6 && !isAvoiding(a, oa))
				continue;   // moving out of the way
			double d = InvSteerUtil.dist2d(pos, ap);
			if (d < best) {
				best = d;
				blocker = a;
			}
		}
		// The nearest remaining blocker is the one to keep avoiding.
		return blocker == null ? FreePassResult.pass() : new FreePassResult(false, blocker);
	}

	private static boolean isAvoiding(OccAgent a, OccAgent other) {
		Steer s = a.getLastSteer();
		if (s == null || s.avoidOccs == null)
			return false;
		for (OccAgent o : s.avoidOccs)
			if (o == other)
				return true;
		return false;
	}

	/**
	 * Result of the free-pass decision.
	 */
	public static class FreePassResult {
		/** True if the agent may push through. */
		public final boolean freePass;
		/** The agent to keep avoiding when no pass is given. */
		public final OccAgent avoidOcc;

		private FreePassResult(boolean freePass, OccAgent avoidOcc) {
			this.freePass = freePass;
			this.avoidOcc = avoidOcc;
		}

		/**
		 * A result granting the pass.
		 */
		public static FreePassResult pass() {
			return new FreePassResult(true, null);
		}
	}
}
