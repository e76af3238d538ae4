package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/**
 * An extra cost term that can be plugged into NavigateMesh.
 */
public interface ICostCalc extends Serializable {
	/**
	 * How far neighbours must be sensed for this term.
	 */
	double getOccSensingRadius(KB kb, OccAgent oa);

	/**
	 * Per-pass set-up.
	 */
	void init(KB kb, OccInfo oi, SeekInfo si, Senses senses);

	/**
	 * {cost, max speed} for dir (dir may be null).
	 */
	double[] getCost(KB kb, OccAgent oa, Senses senses, SeekInfo si, Vector3d dir);
}
