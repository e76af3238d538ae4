package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;

/**
 * Weights of the steering cost terms for one body shape; a weight of 0 turns that term off.
 */
public class BehaviorWeights {
	/** Weight of the seek cost. */
	public double seek;
	/** Weight of seek separation. */
	public double seekSep;
	/** Weight of wall-layer separation. */
	public double seekWallSep;
	/** Weight of pass behaviour. */
	public double pass;
	/** Weight of wall avoidance. */
	public double avoidWalls;
	/** Weight of neighbour avoidance. */
	public double avoidOccs;
	/** Weight of lane following. */
	public double laneBehavior;
	/** Weight of corner following. */
	public double cornerBehavior;

	/**
	 * The default weights for the body shape.
	 */
	public BehaviorWeights(IAgentBodyShape bodyShape) {
		throw new UnsupportedOperationException("not written yet");
	}
}
