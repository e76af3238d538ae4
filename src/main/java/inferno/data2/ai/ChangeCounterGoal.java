/*
 * An immediate idle goal whose instance is reached as soon as it begins. When the instance ends,
 * it replaces the shared counter's value with the goal's operation applied to the old value. Every
 * instance begun from one goal refers to that goal's counter and operation.
 */
package inferno.data2.ai;

import inferno.data2.Counter;
import inferno.sim.DoorQueue;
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
        return new Instance(this);
    }

    /**
     * Reached at once; applies the operation to the counter when left.
     */
    public static class Instance implements IIdleGoalInstance
    {
        private static final long serialVersionUID = 1L;

        private final ChangeCounterGoal d_goal;

        public Instance(ChangeCounterGoal goal)
        {
            d_goal = goal;
        }

        @Override
        public IIdleGoal getGoal()
        {
            return d_goal;
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent)
        {
            // Always true, so nothing is waited for; the counter changes only in end.
            return true;
        }

        @Override
        public void end(KB kb, OccAgent agent)
        {
            Counter c = d_goal.d_counter;
            // Holding the counter's lock across getValue and setValue keeps two agents ending such
            // goals on one counter at once from both reading the same old value here.
            synchronized (c)
            {
                c.setValue(d_goal.d_op.apply(c.getValue()));
            }
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue crossedDoor)
        {
        }

        @Override
        public double getEndTime(KB kb)
        {
            return Double.POSITIVE_INFINITY;
        }
    }

    private final Counter d_counter;
    private final BigDecimalOp d_op;
}
