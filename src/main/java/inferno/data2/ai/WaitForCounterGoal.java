/*
 * Holds an agent idle until a counter's value passes a comparison. The goal keeps the counter and
 * the predicate, and each Instance only refers back to its goal. Every agent running the same goal
 * therefore tests the same counter. The test is made afresh on each check.
 */
package inferno.data2.ai;

import inferno.data2.Counter;
import inferno.sim.DoorQueue;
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
        return new Instance(this);
    }

    /**
     * Reached once the counter's value passes the comparison.
     */
    public static class Instance implements IIdleGoalInstance
    {
        private static final long serialVersionUID = 1L;

        private final WaitForCounterGoal d_goal;

        public Instance(WaitForCounterGoal goal)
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
            // Reads the counter at each check and caches nothing, so a value that passes and drops
            // back between checks is missed.
            return d_goal.d_pred.test(d_goal.d_counter.getValue());
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue crossedDoor)
        {
        }

        @Override
        public double getEndTime(KB kb)
        {
            // No time limit: only the counter ends this wait.
            return Double.POSITIVE_INFINITY;
        }
    }

    private final Counter d_counter;
    private final ComparePredicate d_pred;
}
