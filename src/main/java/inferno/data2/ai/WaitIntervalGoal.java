/*
 * Waits in place until the next multiple of the interval that lies strictly after the current
 * time.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * Waits at the current position until the simtime % interval == 0
 *
 */
public class WaitIntervalGoal implements IIdleGoal, Serializable
{
    static final long serialVersionUID = 1L;

    public WaitIntervalGoal(double interval)
    {
        d_interval = interval;
    }

    public int hashCode()
    {
        return (-1842135061 + theUtil.hashCode(d_interval));
    }

    public boolean equals(Object o)
    {
        return ((o == this) || ((o instanceof WaitIntervalGoal) && (((WaitIntervalGoal)o).d_interval == d_interval)));
    }
    
	@Override
	public boolean isImmediate() {
		return (false);
	}

	@Override
    public IIdleGoalInstance begin(KB kb, OccAgent me)
    {
        double endTime = kb.getCurrentSimTime();

        endTime = Math.ceil(endTime / d_interval) * d_interval;

        // For example, with interval 5, time 7.3 rounds up to 10. Time 10 already equals that
        // multiple, so the wait moves on to 15.
        if(endTime == kb.getCurrentSimTime())
            endTime += d_interval;

        return (new WaitGoalInstance(this, endTime));
    }

    private final double d_interval;
}
