package inferno.sim;

import java.io.Serializable;
import java.util.List;

/**
 * End-of-run statistics over the occupants (exit times, travel distances) for the summary and the
 * report.
 */
public class OccStats implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Statistics of the occupants' exit times. */
	public QuantityStats getExitTimeStats(KB kb)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Statistics of the occupants' travel distances. */
	public QuantityStats getTravelDistanceStats(KB kb)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Extracts the value of a quantity from one item.
	 */
	@FunctionalInterface
	public static interface ValueFunction<T>
	{
		public double getValue(T item);
	}

	/**
	 * Min, max, average and standard deviation of one quantity over a list of agents, with the
	 * agents that hold the min and max.
	 */
	public static class QuantityStats
	{
		public double min;
		public double max;
		public double avg;
		public double stddev;
		/** Agent with the minimum (null if none). */
		public OccAgent minElement;
		/** Agent with the maximum (null if none). */
		public OccAgent maxElement;

		/** Computes the statistics of f over items; an empty list gives empty statistics. */
		public static QuantityStats getStats(List<OccAgent> items, ValueFunction<OccAgent> f)
		{
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
