package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;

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
		// Every shape gets the same defaults except corner following. Seek and both avoidance
		// terms carry full weight, and the rest less.
		seek = 1.0;
		seekSep = 0.5;
		seekWallSep = 0.25;
		pass = 0.5;
		avoidWalls = 1.0;
		avoidOccs = 1.0;
		laneBehavior = 0.25;
		// corner following only for round bodies; polygon bodies (vehicles) turn too slowly for it
		cornerBehavior = bodyShape instanceof PolygonShape ? 0 : 0.25;
	}
}
