package inferno.sim.steering.inverse;

import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Collection;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

/**
 * Separation from nearby agents: whether the agent is too close to others and should move apart,
 * the push-away vector, a cost term while separating, and the agents that cause it.
 */
public class IdleSeparation {
	/**
	 * Creates the separation helper for the agent.
	 */
	public IdleSeparation(KB kb, OccAgent oa, boolean flag) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Radius within which neighbours must be sensed for separation.
	 */
	public double getSensingRadius(KB kb, OccInfo oi) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The wanted separation distance to neighbours.
	 */
	public double getSepDist() {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Evaluates separation for this pass.
	 */
	public void init(KB kb, WallSlider wallSlider, OccInfo oi, SeekInfo seekInfo, Senses senses) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * True when the agent must move away from neighbours now.
	 */
	public boolean isSeparating() {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The neighbours that cause the separation.
	 */
	public Collection<OccAgent> getInfluencingOccs() {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * A new vector pointing away from the neighbours (zero if none).
	 */
	public Vector3d getMoveVec() {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * {cost, max speed} of dir while separating; reports agents that make dir costly to
	 * highCostOccs (may be null).
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, Vector3d dir,
			Consumer<OccAgent> highCostOccs) {
		throw new UnsupportedOperationException("not written yet");
	}
}
