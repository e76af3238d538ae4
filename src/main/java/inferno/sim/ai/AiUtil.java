package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.sim.OccAgent;

/**
 * Helpers that read an agent's goal state.
 */
public class AiUtil {

	/**
	 * The agent's current seek goal instance.
	 */
	public static ISeekGoalInstance getCurrentSeek(OccAgent agent) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The goal instance the agent falls back on when it has nothing else to do (such as holding its
	 * current room).
	 */
	public static IGoalInstance getDefaultCurrGoal(OccAgent agent) {
		throw new UnsupportedOperationException("not written yet");
	}
}
