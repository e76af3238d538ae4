package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * What one steering pass knows about the agent: its shapes, its working priority, its filters and
 * cached speeds.
 */
public class OccInfo {
	/** The agent. */
	public final OccAgent oa;
	/** Body shape used against other agents. */
	public final IAgentBodyShape shapeAgents;
	/** Body shape used against walls. */
	public final IAgentBodyShape shapeGeom;
	/** The priority for this pass. */
	public final double priority;
	/** Which agents count for collisions. */
	public final Predicate<OccAgent> collisionFilter;
	/** Agents against which this one holds raised priority. */
	public final Predicate<OccAgent> raisedPriorityFilter;
	/** Cached speeds. */
	public final CachedData cache;

	/**
	 * Stores all parts.
	 */
	public OccInfo(OccAgent oa, IAgentBodyShape shapeAgents, IAgentBodyShape shapeGeom,
			double priority, Predicate<OccAgent> collisionFilter,
			Predicate<OccAgent> raisedPriorityFilter, CachedData cache) {
		this.oa = oa;
		this.shapeAgents = shapeAgents;
		this.shapeGeom = shapeGeom;
		// May differ from the agent's own; compare uses this for self but the other's own priority
		// for the other.
		this.priority = priority;
		this.collisionFilter = collisionFilter;
		// May be null. compare then keeps a raised priority against every agent.
		this.raisedPriorityFilter = raisedPriorityFilter;
		this.cache = cache;
	}

	/**
	 * Speeds worked out once per steering pass.
	 */
	public static class CachedData {
		/** Top speed allowed this pass. */
		public final double maxVel;
		/** Current speed (>= 0). */
		public final double currVel;

		/**
		 * The agent's current top speed and current speed.
		 */
		public CachedData(KB kb, OccAgent oa) {
			// Worked out once so every cost term in the pass uses the same top speed.
			this.maxVel = OccAgent.getMaxVel(kb, oa.getOcc(), null);
			// Length of the full 3D velocity, so z motion counts too.
			this.currVel = oa.getVel().length();
		}

		/**
		 * Stores the given speeds.
		 */
		public CachedData(double maxVel, double currVel) {
			this.maxVel = maxVel;
			this.currVel = currVel;
		}
	}
}
