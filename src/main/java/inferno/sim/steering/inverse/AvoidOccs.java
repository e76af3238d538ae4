package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * Cost term for avoiding neighbouring agents, plus the free-pass decision for an agent blocked by
 * others.
 */
public class AvoidOccs {
	/**
	 * Sets up the term for this pass.
	 */
	public AvoidOccs(KB kb, OccInfo oi, Senses senses, SeekInfo si, double sepDist, boolean flag) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * How far neighbours must be sensed for avoidance.
	 */
	public static double getSensingRadius(KB kb, OccInfo oi, double sepDist) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * {cost, max speed} of dir against the accepted neighbours, or null for no opinion; reports
	 * blocking agents to highCostOccs (may be null).
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, Vector3d dir,
			Predicate<OccAgent> acceptNeighbor, double sepDist, Consumer<OccAgent> highCostOccs) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Decides whether the blocked agent may push through or must keep avoiding one of avoidOccs.
	 */
	public static FreePassResult getFreePass(KB kb, OccAgent oa, Senses senses, OccAgent[] avoidOccs,
			SeekInfo seekInfo, boolean isLaneLeader) {
		throw new UnsupportedOperationException("not written yet");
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
