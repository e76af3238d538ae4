package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * State that inverse steering carries from one step to the next through the last Steer: the
 * raised-priority window and filter, the sense memory and a memento.
 */
public class InvSteerMeta implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Sim time the raised-priority window ends (0 = none). */
	public final double tRaisedPriorityEnd;
	/** Earliest sim time priority may be raised again. */
	public final double tRaisedPriorityBegin;
	/** Agents against which priority is raised. */
	public final Predicate<OccAgent> raisedPriorityFilter;
	/** Sense memory to reuse, or null. */
	public final Senses.Memory senseMemory;
	/** Record of the last direction choice. */
	public final Memento memento;

	/**
	 * Stores the parts (filter, memory and memento may be null).
	 */
	public InvSteerMeta(double tRaisedPriorityEnd, double tRaisedPriorityBegin,
			Predicate<OccAgent> raisedPriorityFilter, Senses.Memory senseMemory, Memento memento) {
		this.tRaisedPriorityEnd = tRaisedPriorityEnd;
		this.tRaisedPriorityBegin = tRaisedPriorityBegin;
		this.raisedPriorityFilter = raisedPriorityFilter;
		this.senseMemory = senseMemory;
		this.memento = memento;
	}

	/**
	 * True if this meta still means something at the current sim time.
	 */
	public boolean isValidMeta(KB kb) {
		double t = kb.getCurrentSimTime();
		// Stays valid while either window ends after now, or while a memory or memento is kept.
		// The default from getSteerMeta, with both times 0 and nothing kept, is invalid at any
		// time of 0 or later.
		return tRaisedPriorityEnd > t || tRaisedPriorityBegin > t || senseMemory != null || memento != null;
	}

	/**
	 * Small record of the last direction choice.
	 */
	public static class Memento implements Serializable {
		private static final long serialVersionUID = 1L;
		/** True if the agent was separating. */
		public final boolean isSeparating;

		/**
		 * @param isSeparating true if the agent was separating
		 */
		public Memento(boolean isSeparating) {
			// Set once and read back by the next step through the last Steer's meta.
			this.isSeparating = isSeparating;
		}
	}
}
