package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Idle goal that waits until all of the given tags are set. The two filters narrow what counts.
 */
public class WaitUntilTaggedGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * @param agentFilter limits the agents whose tags count
     * @param roomFilter limits the rooms (the agents' current nodes) where tags count
     * @param taggedTest accepts the tags that must all be set
     */
    public WaitUntilTaggedGoal(Predicate<?> agentFilter, Predicate<?> roomFilter, Predicate<?> taggedTest)
    {
        d_filter1 = agentFilter;
        d_filter2 = roomFilter;
        d_taggedTest = taggedTest;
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
     * True when every tag of the model that taggedTest accepts is carried by at least one agent
     * (of the run so far) that agentFilter accepts and whose current node roomFilter accepts.
     */
    @SuppressWarnings("unchecked")
    private boolean isAllTagged(KB kb)
    {
        // Unchecked casts: each predicate must accept the objects given to it (agents, nodes,
        // tags), or test throws ClassCastException.
        Predicate<Object> agentFilter = (Predicate<Object>)d_filter1;
        Predicate<Object> roomFilter = (Predicate<Object>)d_filter2;
        Predicate<Object> tagged = (Predicate<Object>)d_taggedTest;
        // When taggedTest accepts no tags, the loop finds nothing to check and the goal is reached
        // at once.
        for (Tag tag : kb.getTags())
        {
            if (!tagged.test(tag))
                continue;
            boolean found = false;
            for (OccAgent a : kb.getAllAgentsEver())
            {
                // Short-circuit order: isTagged is asked only of agents that pass both filters. A
                // check can cost tags × agents tests.
                if (agentFilter.test(a) && roomFilter.test(a.getOcc().curNode) && tag.isTagged(a))
                {
                    found = true;
                    break;
                }
            }
            // One tag with no matching agent is enough to keep waiting.
            if (!found)
                return false;
        }
        return true;
    }

    /**
     * Reached once all the tags are set.
     */
    public static class Instance implements IIdleGoalInstance
    {
        private static final long serialVersionUID = 1L;

        private final WaitUntilTaggedGoal d_goal;

        public Instance(WaitUntilTaggedGoal goal)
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
            // Computed again at every check, not latched; a tag cleared later makes the goal
            // unreached again.
            return d_goal.isAllTagged(kb);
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

    private final Predicate<?> d_filter1;
    private final Predicate<?> d_filter2;
    private final Predicate<?> d_taggedTest;
}
