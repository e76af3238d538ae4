package inferno.sim.steering.inverse;

import inferno.sim.KB;

import javax.vecmath.Vector3d;

/**
 * Cost term that keeps a layer of space from walls while seeking.
 */
public class SeekWallSeparation {
	/**
	 * Sets up the term for this pass.
	 */
	public SeekWallSeparation(KB kb, OccInfo oi, SeekInfo si, Senses senses) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * How far walls must be sensed.
	 */
	public static double getWallSensingRadius(KB kb, OccInfo oi, double fieldOfView) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * {cost, max speed} of dir.
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, Vector3d dir) {
		throw new UnsupportedOperationException("not written yet");
	}
}
