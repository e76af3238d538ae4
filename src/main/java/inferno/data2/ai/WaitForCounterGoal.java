package inferno.data2.ai;

import inferno.data2.Counter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.util.ComparePredicate;

import java.io.Serializable;

/**
 * Idle goal that waits until the counter's value passes the comparison.
 */
public class WaitForCounterGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    public WaitForCounterGoal(Counter counter, ComparePredicate pred)
    {
        d_counter = counter;
        d_pred = pred;
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    private final Counter d_counter;
    private final ComparePredicate d_pred;
}
