package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Collection;
import java.util.HashSet;

/**
 * Helpers shared by the goal classes: order-insensitive equality and hash of collections, and
 * progress notes of seek goals.
 */
public class GoalUtil
{
    private GoalUtil()
    {
    }

    /**
     * @return the remaining path distance from the agent to its current goal
     */
    public static double distToGoal(OccAgent agent)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Builds the seek progress note of the agent from its current path.
     * @param last the previous note, or null
     */
    public static IProgressNote getSeekProgress(KB kb, OccAgent agent, IProgressNote last)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Order-insensitive hash, consistent with setsEqual.
     */
    public static int setHashCode(Collection<?> c)
    {
        return (c == null) ? 0 : new HashSet<>(c).hashCode();
    }

    /**
     * @return true when both collections hold the same elements, ignoring order and repeats
     */
    public static boolean setsEqual(Collection<?> a, Collection<?> b)
    {
        if(a == null || b == null)
            return (a == b);
        return new HashSet<>(a).equals(new HashSet<>(b));
    }
}
