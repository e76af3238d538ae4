package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import thunderheadeng.util.theUtil;

/**
 * Running state of a timed wait: the agent idles in place until the end time.
 */
public class WaitGoalInstance implements IIdleGoalInstance
{
    private static final long serialVersionUID = 1L;

    /**
     * @param goal the goal being run
     * @param endTime the absolute sim time at which the wait ends
     */
    public WaitGoalInstance(IIdleGoal goal, double endTime)
    {
        d_goal = goal;
        d_endTime = endTime;
    }

    @Override
    public IIdleGoal getGoal()
    {
        return (d_goal);
    }

    @Override
    public double getEndTime(KB kb)
    {
        return (d_endTime);
    }

    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
        // The 1e-6 tolerance keeps floating-point error in the accumulated sim time from holding
        // the wait an extra step.
        return theUtil.ge(kb.getCurrentSimTime(), d_endTime, 1e-6);
    }

    @Override
    public void doorCrossed(OccAgent agent, DoorQueue crossedDoor)
    {
    }

    private final IIdleGoal d_goal;
    private final double d_endTime;
}
