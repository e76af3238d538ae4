package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * A goal in which the agent stays in place (waits, tag or property changes).
 */
public interface IIdleGoal extends IGoal
{
    /**
     * Narrows the return type so callers get an idle instance without a cast.
     */
    @Override
    IIdleGoalInstance begin(KB kb, OccAgent agent);
}
