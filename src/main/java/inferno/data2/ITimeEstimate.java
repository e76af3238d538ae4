package inferno.data2;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;

import java.io.Serializable;

/**
 * A method of estimating the closing time of agent doors which considers the
 * {@link OccAgent} attempting to enter the door.
 * @see ANode#setDoorsClosed(ITimeEstimate)
 */
public interface ITimeEstimate
{
	/**
	 * Returns the simulation time at which doors close to the given agent; 0 means open now and
	 * infinity means closed for good.
	 */
	public double getTime(KB kb, OccAgent agent);

	public boolean isPhysicallyClosed();
	
	/**
	 * A fixed absolute time that does not change as the simulation advances.
	 */
	public static class Specific implements ITimeEstimate, Serializable
	{
		private static final long serialVersionUID = 852920724311182539L;
		private double d_t;

		public Specific(double t)
		{
			d_t = t;
		}

		public double getTime(KB kb, OccAgent agent)
		{
			return d_t;
		}

		public boolean isPhysicallyClosed()
		{
			return true;
		}
	}
	
	/**
	 * The time is the current time plus the time remaining until the
	 * beforeFixed estimate (if any), plus dt.
	 */
	public static class FutureFixed implements ITimeEstimate, Serializable
	{
		private static final long serialVersionUID = 6154327557142381406L;
		private ITimeEstimate d_beforeFixed;
		private double d_dtPlus;

		/**
		 * @param beforeFixed may be null
		 * @param dt the amount to add to the fixed time
		 */
		public FutureFixed(ITimeEstimate beforeFixed, double dt)
		{
			d_beforeFixed = beforeFixed;
			this.d_dtPlus = dt;
		}

		public double getTime(KB kb, OccAgent agent)
		{
			double dt = 0;
			if (d_beforeFixed != null)
				dt = Math.max(0, d_beforeFixed.getTime(kb, agent) - kb.getCurrentSimTime());
			// With no base, the time rolls forward, always dt ahead of now: at time 10 with dt 1,
			// it returns 11.
			return kb.getCurrentSimTime() + dt + d_dtPlus;
		}

		public boolean isPhysicallyClosed()
		{
			return true;
		}
	}

	/**
	 * Doors of an elevator pickup node that stay open to an agent only while its
	 * formation fits in the remaining capacity of the node.
	 */
	public static class VariableOccSize implements ITimeEstimate, Serializable
	{
		private static final long serialVersionUID = 1L;
		
		private ANode d_pickupNode;
		private int d_nominalLoad;
		
		private DoorQueue d_doorQueue;

		/**
		 * @param pickupNode The node that is being considered for capacity computations
		 * @param nominalLoad The maximum number of occupants of the pickup node
		 * @param doorQueue The door queue corresponding to the door that this time estimate applies to
		 */
		public VariableOccSize(ANode pickupNode, int nominalLoad, DoorQueue doorQueue)
		{
			d_pickupNode = pickupNode;
			d_doorQueue = doorQueue;
			d_nominalLoad = nominalLoad;
		}
		
		/**
		 * Gets 0 if the agent's formation fits in the pickup node,
		 * Double.POSITIVE_INFINITY if the formation is too large even for
		 * an empty node, or a time far in the future otherwise.
		 */
		@Override
		public double getTime(KB kb, OccAgent agent)
		{
			VehicleAgent l = agent.getOcc().formationLeader;
			// A formation whose leader already holds a free pass for this door is never blocked.
			if (l != null && l.isFreePassDoor(d_doorQueue))
				return 0;
			
			//leader as fallback
			if (l == null && agent instanceof VehicleAgent)
				l = (VehicleAgent)agent;
			
			//should never happen, but whatever
			if (l == null)
				return 0;

			int numOcc = d_pickupNode.getCorrespondingNumOccupants() +
				d_pickupNode.getEnteringCount();
			//count formation members already entering
			int count = 0;
			for (OccAgent oa : l.getFormation())
			{
				if (d_pickupNode.getEnteringAgents().contains(oa))
					count += oa.getCorrespondingOccCount();
			}
			//plus "reserved" spaces (entering not currently on elevator)
			double capacitySpare = d_nominalLoad - numOcc + count;
			
			//is formation correspondingly too big for the pickup node?
			if (l.getFormationCorrespondingOccCount() > d_nominalLoad)
				return Double.POSITIVE_INFINITY;
			
			//formation members already entering are counted in numOcc
			if (l.getFormationCorrespondingOccCount() - count > capacitySpare)
			{
				//wait until there is room; kept finite so that sums
				//with this value stay finite
				return kb.getCurrentSimTime() + 2e6;
			}
			
			return 0;
		}

		@Override
		public boolean isPhysicallyClosed()
		{
			// The doors are open in fact; closing here is per agent, based on capacity.
			return false;
		}
	}
	
	public static class Forever implements ITimeEstimate, Serializable
	{
		@Override
		public double getTime(KB kb, OccAgent agent)
		{
			return Double.POSITIVE_INFINITY;
		}
		
		@Override
		public boolean isPhysicallyClosed()
		{
			return true;
		}
	}
	
	/**
	 * One shared instance is enough because Forever holds no state.
	 */
	public static final ITimeEstimate FOREVER = new ITimeEstimate.Forever();
}
