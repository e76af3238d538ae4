package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.io.Serializable;

/**
 * How many occupants per second a door lets through.
 */
public interface IDoorFlowrate extends Serializable
{
	/** No flow limit. */
	public static final IDoorFlowrate UNLIMITED = new Fixed(Double.POSITIVE_INFINITY);
	/** Flow from the density-based model (no reactive steering). */
	public static final IDoorFlowrate SFPE_FROM_DENSITY = new SfpeFromDensity();
	/** Flow from the specific-flow model (no reactive steering). */
	public static final IDoorFlowrate SFPE_SPECIFIC_FLOW = new SfpeSpecificFlow();
	/** Specific flow capped by specific_flowrate_max (reactive steering). */
	public static final IDoorFlowrate SPECIFIC_FLOW = new SpecificFlow();

	/** SFPE maximum specific flow (persons/s per m of effective width). */
	public static final double SFPE_MAX_SPECIFIC_FLOW = 1.32;
	/** The density (persons/m²) at which the SFPE specific flow peaks. */
	public static final double SFPE_MAX_FLOW_DENSITY = 1.88;

	/**
	 * SFPE specific flow at a density (persons/m²): speed k(1 - 0.266 D), with k = 1.40 m/s and at
	 * most 0.85 k below 0.54 persons/m², times D; densities above the peak give the peak flow.
	 */
	public static double sfpeSpecificFlow(double density)
	{
		// Density is clamped to 0..1.88, so 3 persons/m² gives the same flow as 1.88.
		double d = Math.min(Math.max(density, 0), SFPE_MAX_FLOW_DENSITY);
		// Flow 1.40 d − 0.3724 d² peaks at d = 1.88: speed 0.70 m/s, flow 1.316, which is
		// SFPE_MAX_SPECIFIC_FLOW. At d = 0.3 the cap holds: 1.19 m/s, flow 0.357.
		double speed = Math.min(0.85 * 1.40, 1.40 * (1 - 0.266 * d));
		return speed * d;
	}

	/** The maximum flow in persons/s through queue in direction dir; may be 0. */
	public double getMaxFlowrate(KB kb, DoorQueue queue, DoorDir dir);

	/** False for unlimited flow, which makes the door non-queueable. */
	public boolean isFinite(KB kb);

	/**
	 * A constant rate in persons/s set on one door.
	 */
	public static class Fixed implements IDoorFlowrate
	{
		static final long serialVersionUID = 1L;

		private final double d_rate;

		public Fixed(double rate)
		{
			d_rate = rate;
		}

		@Override
		public double getMaxFlowrate(KB kb, DoorQueue queue, DoorDir dir)
		{
			return d_rate;
		}

		@Override
		public boolean isFinite(KB kb)
		{
			// Only infinity counts as unlimited; a rate of 0 is finite and lets nobody through.
			return !Double.isInfinite(d_rate);
		}
	}

	/**
	 * Flow from the density-based model: the SFPE specific flow at the density of the room the
	 * agents come from (capped by its maximum density) times the effective width.
	 */
	static class SfpeFromDensity implements IDoorFlowrate
	{
		static final long serialVersionUID = 1L;

		@Override
		public double getMaxFlowrate(KB kb, DoorQueue queue, DoorDir dir)
		{
			ANode src = queue.src(dir);
			// With an unknown or zero-area source room the peak density is used, which gives the
			// maximum flow.
			double density = SFPE_MAX_FLOW_DENSITY;
			if (src != null && src.getArea() > 0)
			{
				density = src.getCorrespondingNumOccupants() / src.getArea();
				// A max density of zero or less means no cap.
				if (src.getMaxOccDensity() > 0)
					density = Math.min(density, src.getMaxOccDensity());
			}
			return sfpeSpecificFlow(density) * queue.getEffWidth();
		}

		@Override
		public boolean isFinite(KB kb)
		{
			return true;
		}
	}

	/**
	 * Flow from the specific-flow model: the SFPE maximum specific flow times the effective width.
	 */
	static class SfpeSpecificFlow implements IDoorFlowrate
	{
		static final long serialVersionUID = 1L;

		@Override
		public double getMaxFlowrate(KB kb, DoorQueue queue, DoorDir dir)
		{
			return SFPE_MAX_SPECIFIC_FLOW * queue.getEffWidth();
		}

		@Override
		public boolean isFinite(KB kb)
		{
			return true;
		}
	}

	/**
	 * Specific flow capped by specific_flowrate_max.
	 */
	static class SpecificFlow implements IDoorFlowrate
	{
		static final long serialVersionUID = 1L;

		@Override
		public double getMaxFlowrate(KB kb, DoorQueue queue, DoorDir dir)
		{
			return kb.getParams().specific_flowrate_max * queue.getEffWidth();
		}

		@Override
		public boolean isFinite(KB kb)
		{
			// An infinite specific_flowrate_max turns this model into unlimited flow.
			return !Double.isInfinite(kb.getParams().specific_flowrate_max);
		}
	}
}
