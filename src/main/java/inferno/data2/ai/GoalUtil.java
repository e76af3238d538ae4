package inferno.data2.ai;

import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.PathFollow;

import java.util.Collection;
import java.util.HashSet;

import thunderheadeng.util.Pair;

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
     * @return the remaining path distance from the agent to its current goal; infinite when it
     * follows no path
     */
    public static double distToGoal(OccAgent agent)
    {
        PathFollow pf = agent.getPathFollow();
        // Infinite rather than zero, so an agent with no path never looks as if it had arrived.
        return (pf == null) ? Double.POSITIVE_INFINITY : pf.getRemainingDistance(agent, true);
    }

    /**
     * Builds the seek progress note of the agent from its current path: the door it heads for next
     * and its remaining distance.
     * @param last the previous note, or null
     */
    public static IProgressNote getSeekProgress(KB kb, OccAgent agent, IProgressNote last)
    {
        Pair<WingedEdge, DoorDir> door = agent.getTargetDoor(false);
        // Null when the agent has no target door.
        WingedEdge nextDoor = (door == null) ? null : door.v1;
        return new SeekProgressNote(kb, agent, nextDoor, distToGoal(agent), last);
    }

    /**
     * Order-insensitive hash, consistent with setsEqual.
     */
    public static int setHashCode(Collection<?> c)
    {
        // A HashSet's hash is the sum of its element hashes, so order and repeats do not change
        // it; for example, [a, a, b] and [b, a] hash alike. Null gives 0.
        return (c == null) ? 0 : new HashSet<>(c).hashCode();
    }

    /**
     * @return true when both collections hold the same elements, ignoring order and repeats
     */
    public static boolean setsEqual(Collection<?> a, Collection<?> b)
    {
        // Two nulls are equal; null never equals a collection, not even an empty one.
        if(a == null || b == null)
            return (a == b);
        return new HashSet<>(a).equals(new HashSet<>(b));
    }
}
