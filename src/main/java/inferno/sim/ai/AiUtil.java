package inferno.sim.ai;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.sim.OccAgent;

import java.util.Collections;

/**
 * Helpers that read an agent's goal state.
 */
public class AiUtil {

	/**
	 * The agent's current seek goal instance, or null when its current goal is not a seek.
	 */
	public static ISeekGoalInstance getCurrentSeek(OccAgent agent) {
		IGoalInstance g = agent.getCurrentGoalInstance(null);
		// instanceof is false for null, so an agent with no current goal also gets null.
		return (g instanceof ISeekGoalInstance) ? (ISeekGoalInstance)g : null;
	}

	/**
	 * The goal instance the agent falls back on when it has nothing else to do: holding its current
	 * room (its place when it is in none). It is always a new instance, never the agent's current
	 * goal (e.g. its AssistOccupantsGoal instance, which asks for this one).
	 */
	public static IGoalInstance getDefaultCurrGoal(OccAgent agent) {
		// With no current node there is no room to hold, so the agent holds its present location
		// instead.
		if (agent.getOcc().curNode == null)
			return new PointGoal(agent.getLoc(), 1).begin(null, agent);
		// Either way the new instance is begun for the agent before it is returned.
		return new RoomGoal(Collections.singleton(agent.getOcc().curNode)).begin(null, agent);
	}
}
