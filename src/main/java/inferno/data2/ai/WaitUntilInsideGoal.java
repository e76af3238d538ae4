package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;

/**
 * Idle goal that waits until the occupant is inside one of the given rooms.
 */
public class WaitUntilInsideGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * @param rooms the rooms to wait for
     */
    public WaitUntilInsideGoal(Collection<ANode> rooms)
    {
        // The collection is stored as given, not copied, so later changes to it affect the test.
        d_rooms = rooms;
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
     * Reached once the agent's current node is one of the rooms.
     */
    public static class Instance implements IIdleGoalInstance
    {
        private static final long serialVersionUID = 1L;

        private final WaitUntilInsideGoal d_goal;

        public Instance(WaitUntilInsideGoal goal)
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
            // Only the current node counts. An empty collection is never matched, so the goal
            // never ends.
            return d_goal.d_rooms.contains(agent.getOcc().curNode);
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue crossedDoor)
        {
        }

        @Override
        public double getEndTime(KB kb)
        {
            // Infinite: only being inside one of the rooms ends the wait.
            return Double.POSITIVE_INFINITY;
        }
    }

    private final Collection<ANode> d_rooms;
}
