package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

/**
 * Cost term for keeping clear of walls; also bends candidate directions along walls and may suggest
 * a facing.
 */
public class AvoidWalls {
	/**
	 * Sets up the term for this pass.
	 */
	public AvoidWalls(KB kb, OccInfo oi, Senses senses, SeekInfo si) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * dir bent to slide along nearby walls; never null, zero-length if blocked, the same value when
	 * unchanged.
	 */
	public static Vector3d adjustDir(KB kb, OccAgent oa, Senses senses, Vector3d dir) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * {cost, max speed} of dir near walls; a cost of 1.0 or more means the direction hits a wall.
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, boolean isSeparating,
			Vector3d dir) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The facing to use for the chosen direction, or null.
	 */
	public Vector3d getGoalOrient(Vector3d bestDir) {
		throw new UnsupportedOperationException("not written yet");
	}
}
