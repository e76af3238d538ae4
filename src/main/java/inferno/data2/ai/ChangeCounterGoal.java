package inferno.data2.ai;

import inferno.data2.Counter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.util.BigDecimalOp;

import java.io.Serializable;

/**
 * Immediate goal that applies an operation to a shared counter once.
 */
public class ChangeCounterGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    public ChangeCounterGoal(Counter counter, BigDecimalOp op)
    {
        d_counter = counter;
        d_op = op;
    }

    @Override
    public boolean isImmediate()
    {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    private final Counter d_counter;
    private final BigDecimalOp d_op;
}
