package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Consumer;

import javax.vecmath.Vector3d;

/**
 * Cost term for passing slower agents ahead.
 */
public class PassBehavior {
	/**
	 * True if passing should be considered now.
	 */
	public static boolean isNeeded(KB kb, OccInfo oi, SeekInfo si, Senses senses,
			boolean inCounterFlow) {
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
