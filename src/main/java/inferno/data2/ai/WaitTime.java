package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * Idle goal that waits until the simulation time reaches the given time.
 */
public class WaitTime implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * @param seconds the sim time at which the wait ends
     */
    public WaitTime(double seconds)
    {
        d_time = seconds;
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        // The time is absolute, not counted from begin: an agent that begins WaitTime(20) at sim
        // time 30 is reached on the first check.
        return new WaitGoalInstance(this, d_time);
    }

    private final double d_time;
}
