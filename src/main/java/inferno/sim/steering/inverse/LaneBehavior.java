package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

/**
 * Lane-following cost term: joins or leads a lane of agents going the same way, and detects
 * counterflow.
 */
public class LaneBehavior implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Sets up the term for this pass.
	 */
	public LaneBehavior(KB kb, OccInfo oi, Senses senses, SeekInfo si, boolean notSeparating) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The extra neighbour filter lane following needs, or null.
	 */
	public static Senses.AgentFilter getAgentFilter(OccInfo oi, SeekInfo seekInfo) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * {cost, max speed} for dir, or null for no opinion.
	 */
	public double[] getCost(Vector3d dir) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * True if the agent moves against a lane.
	 */
	public boolean isInCounterFlow() {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * True if the agent leads a lane and so acts with raised priority.
	 */
	public boolean isRaisedPriority() {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Reports the agents that made the last direction costly (highCostOccs may be null).
	 */
	public void updateHighCostOccupants(Consumer<OccAgent> highCostOccs) {
		throw new UnsupportedOperationException("not written yet");
	}
}
