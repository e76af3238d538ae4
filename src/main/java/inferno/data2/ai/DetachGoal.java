package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;

/**
 * Immediate goal of an assisted occupant: its assistants of the given teams detach from it.
 */
public class DetachGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * @param teams the teams whose assistants detach; may be empty
     */
    public DetachGoal(Collection<AssistedEvacTeam> teams)
    {
        // The collection is kept, not copied, so later changes to it alter which teams end
        // detaches.
        d_teams = teams;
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
     * Reached at once; when left, the occupant stops being a client of the teams, so their
     * assistants attached to it let go (PassiveModeGoal) and go on to other clients.
     */
    public static class Instance implements IIdleGoalInstance
    {
        private static final long serialVersionUID = 1L;

        private final DetachGoal d_goal;

        public Instance(DetachGoal goal)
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
            return true;
        }

        @Override
        public void end(KB kb, OccAgent agent)
        {
            // Runs when the goal is left, not in begin. An empty collection makes this a no-op.
            for (AssistedEvacTeam team : d_goal.d_teams)
                team.removeClient(agent);
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue crossedDoor)
        {
        }

        @Override
        public double getEndTime(KB kb)
        {
            // Infinity: this goal sets no end time of its own.
            return Double.POSITIVE_INFINITY;
        }
    }

    private final Collection<AssistedEvacTeam> d_teams;
}
