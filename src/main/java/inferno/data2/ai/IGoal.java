package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * One step of a behavior script. Each agent begins it to get its own running state.
 */
public interface IGoal extends Serializable
{
    /**
     * Starts this goal for the agent.
     * @return the running state of this goal for the agent
     */
    IGoalInstance begin(KB kb, OccAgent agent);

    /**
     * @return true when the goal completes at once, without movement or waiting
     */
    boolean isImmediate();
}
