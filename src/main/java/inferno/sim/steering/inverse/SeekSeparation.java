package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Consumer;

import javax.vecmath.Vector3d;

/**
 * Cost term that prefers directions keeping space from the agents ahead along the seek direction.
 */
public class SeekSeparation {
	/**
	 * Sets up the term for this pass.
	 */
	public SeekSeparation(KB kb, OccInfo oi, SeekInfo si, Senses senses) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * {cost, max speed} of dir; reports costly agents to highCostOccs (may be null).
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, Vector3d dir,
			Consumer<OccAgent> highCostOccs) {
		throw new UnsupportedOperationException("not written yet");
	}
}
