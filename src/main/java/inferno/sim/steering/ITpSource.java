package inferno.sim.steering;

import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * A source of a target TriPoint: either fixed, or the current position of an occupant.
 */
public interface ITpSource extends Serializable {
	/**
	 * The current target point with its triangle.
	 */
	TriPoint getTriPoint();

	/**
	 * A fixed target point.
	 */
	public static class ConstTpSource implements ITpSource, Serializable {
		private static final long serialVersionUID = 1L;
		private final TriPoint d_tp;

		/**
		 * @param tp the point always returned
		 */
		public ConstTpSource(TriPoint tp) {
			// The same TriPoint is returned on every call.
			d_tp = tp;
		}

		@Override
		public TriPoint getTriPoint() {
			return d_tp;
		}
	}

	/**
	 * A moving target: the current location of an occupant, given directly or by its index (resolved
	 * through the KB when the point is requested).
	 */
	public static class AgentTpSource implements ITpSource, Serializable {
		private static final long serialVersionUID = 1L;
		private final KB d_kb;
		private final int d_occIndex;
		private final OccAgent d_agent;

		/**
		 * @param kb knowledge base that resolves the index
		 * @param occIndex index of the occupant to follow
		 */
		public AgentTpSource(KB kb, int occIndex) {
			d_kb = kb;
			d_occIndex = occIndex;
			d_agent = null;
		}

		/**
		 * @param agent the agent to follow
		 */
		public AgentTpSource(OccAgent agent) {
			d_kb = null;
			// -1 marks the index as unused; d_agent being non-null picks that branch.
			d_occIndex = -1;
			d_agent = agent;
		}

		@Override
		public TriPoint getTriPoint() {
			// The agent's location is read again on every call, so the point moves with it.
			if (d_agent != null)
				return d_agent.getLoc();
			// The index is resolved against the KB's current occupants on every call, and a new
			// TriPoint is made each time.
			Occupant occ = d_kb.getOccs().get(d_occIndex);
			return new TriPoint(occ.tri, occ.loc);
		}
	}

	/**
	 * A desired source with a backup used when the desired one gives no usable point.
	 */
	public static class BackupTpSource implements ITpSource, Serializable {
		private static final long serialVersionUID = 1L;
		/** The preferred source. */
		public final ITpSource desired;
		/** The source used when the desired one gives no usable point. */
		public final ITpSource backup;

		/**
		 * @param desired the preferred source
		 * @param backup the fallback source
		 */
		public BackupTpSource(ITpSource desired, ITpSource backup) {
			this.desired = desired;
			this.backup = backup;
		}

		/** The desired point, or the backup's when the desired one has none on the mesh. */
		@Override
		public TriPoint getTriPoint() {
			TriPoint tp = desired.getTriPoint();
			// A point with no triangle counts as off the mesh. The backup is asked only then and
			// may itself give such a point.
			return tp != null && tp.tri != null ? tp : backup.getTriPoint();
		}
	}
}
