package inferno.sim;

import inferno.sim.path.PathChange;

import java.util.function.Predicate;

/**
 * The per-step update record of an agent: the active seek and its transient path filter.
 */
public class UpdatePacket
{
	/** The active seek data for this step. */
	public final Seek seek;

	/**
	 * The seek is stored as given and is not copied; null is kept as is.
	 */
	public UpdatePacket(Seek seek)
	{
		this.seek = seek;
	}

	/**
	 * The seek data of one step.
	 */
	public static class Seek
	{
		/** The path-change filter in effect for this step. */
		public final Predicate<PathChange> transientPathFilter;

		/**
		 * The filter is kept by reference, so any state it holds changes for every holder of this
		 * seek.
		 */
		public Seek(Predicate<PathChange> transientPathFilter)
		{
			this.transientPathFilter = transientPathFilter;
		}
	}
}
