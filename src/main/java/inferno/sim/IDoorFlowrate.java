package inferno.sim;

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
			return !Double.isInfinite(d_rate);
		}
	}

	/**
	 * Flow from the density-based model.
	 */
	static class SfpeFromDensity implements IDoorFlowrate
	{
		static final long serialVersionUID = 1L;

		@Override
		public double getMaxFlowrate(KB kb, DoorQueue queue, DoorDir dir)
		{
			throw new UnsupportedOperationException("not written yet");
		}

		@Override
		public boolean isFinite(KB kb)
		{
			throw new UnsupportedOperationException("not written yet");
		}
	}

	/**
	 * Flow from the specific-flow model.
	 */
	static class SfpeSpecificFlow implements IDoorFlowrate
	{
		static final long serialVersionUID = 1L;

		@Override
		public double getMaxFlowrate(KB kb, DoorQueue queue, DoorDir dir)
		{
			throw new UnsupportedOperationException("not written yet");
		}

		@Override
		public boolean isFinite(KB kb)
		{
			throw new UnsupportedOperationException("not written yet");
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
			throw new UnsupportedOperationException("not written yet");
		}

		@Override
		public boolean isFinite(KB kb)
		{
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
