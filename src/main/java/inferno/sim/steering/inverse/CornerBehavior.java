package inferno.sim.steering.inverse;

import inferno.sim.KB;

import javax.vecmath.Vector3d;

/**
 * Corner-following cost term: hugs the inside of corners on the seek curve.
 */
public class CornerBehavior {
	/**
	 * Sets up the term for this pass.
	 */
	public CornerBehavior(KB kb, OccInfo oi, SeekInfo si, Senses senses) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * {cost, max speed} for dir, or null for no opinion.
	 */
	public double[] getCost(Vector3d dir, OccInfo oi, SeekInfo si, boolean notSeparating,
			double sepDist, Vector3d idealDir) {
		throw new UnsupportedOperationException("not written yet");
	}
}
