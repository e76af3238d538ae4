package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * A goal that moves the agent to a target (point, room, exit, vehicle).
 */
public interface ISeekGoal extends IGoal
{
    /**
     * Narrows the return type so callers get a seek instance without a cast.
     */
    @Override
    ISeekGoalInstance begin(KB kb, OccAgent agent);
}
