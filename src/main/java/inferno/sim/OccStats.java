package inferno.sim;

import inferno.data2.PredefTag;
import inferno.data2.Tag;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

/**
 * End-of-run statistics over the occupants (exit times, travel distances) for the summary and the
 * report.
 */
public class OccStats implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Statistics of the exit times of the occupants that exited. */
	public QuantityStats getExitTimeStats(KB kb)
	{
		Tag exited = kb.getPredefTag(PredefTag.EXITED);
		// Only finite exit times count. NaN marks an occupant that never exited.
		List<OccAgent> agents = kb.getAllAgentsEver().stream()
			.filter(a -> Double.isFinite(exited.getInfo(a).tLastTagged)).collect(Collectors.toList());
		return QuantityStats.getStats(agents, a -> exited.getInfo(a).tLastTagged);
	}

	/** Statistics of the travel distances of the occupants that reached a refuge or exited. */
	public QuantityStats getTravelDistanceStats(KB kb)
	{
		Tag refuge = kb.getPredefTag(PredefTag.REPORT_REFUGE_REACHED);
		Tag exited = kb.getPredefTag(PredefTag.EXITED);
		// An occupant counts if either tag has a finite time, so refuge arrivals add their
		// distance too.
		List<OccAgent> agents = kb.getAllAgentsEver().stream()
			.filter(a -> Double.isFinite(refuge.getInfo(a).tLastTagged) || Double.isFinite(exited.getInfo(a).tLastTagged))
			.collect(Collectors.toList());
		return QuantityStats.getStats(agents, a -> a.getOcc().totalDistanceMeters);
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
		public double min = Double.NaN;
		public double max = Double.NaN;
		public double avg = Double.NaN;
		public double stddev = Double.NaN;
		/** Agent with the minimum (null if none). */
		public OccAgent minElement;
		/** Agent with the maximum (null if none). */
		public OccAgent maxElement;

		/**
		 * Computes the statistics of f over items (population standard deviation); an empty list
		 * gives NaN figures and no elements.
		 */
		public static QuantityStats getStats(List<OccAgent> items, ValueFunction<OccAgent> f)
		{
			QuantityStats qs = new QuantityStats();
			if (items.isEmpty())
				return qs;
			double sum = 0.0;
			double sumSq = 0.0;
			for (OccAgent a : items)
			{
				double v = f.getValue(a);
				// The null test makes the first value set min and max, because comparisons against
				// the NaN start value are always false. With strict < and >, ties keep the earlier
				// agent.
				if (qs.minElement == null || v < qs.min)
				{
					qs.min = v;
					qs.minElement = a;
				}
				if (qs.maxElement == null || v > qs.max)
				{
					qs.max = v;
					qs.maxElement = a;
				}
				sum += v;
				sumSq += v * v;
			}
			int n = items.size();
			qs.avg = sum / n;
			// The variance is E[v²] − avg². Rounding can make it slightly negative when all values
			// are equal, so it is clamped at 0 before the root. Example: values 2 and 4 give 10 −
			// 9 = 1, so stddev is 1.
			qs.stddev = Math.sqrt(Math.max(0.0, sumSq / n - qs.avg * qs.avg));
			return qs;
		}
	}
}
