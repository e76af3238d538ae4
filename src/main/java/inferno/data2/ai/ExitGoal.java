package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;

/**
 * Seek goal that leaves the model through one of the given exits. The agent walks to the exit door
 * nodes as to rooms; the goal is reached once the agent has left the model.
 */
public class ExitGoal implements ISeekGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    /** the exit nodes of this goal; null means the nearest exit */
    public final Collection<ANode> nodes;

    /**
     * @param exits the exit nodes; null means the nearest exit
     */
    public ExitGoal(Collection<ANode> exits)
    {
        // acceptAll keeps every exit door.
        this(exits, Filters.acceptAll());
    }

    /**
     * @param nodes the exit nodes; null means the nearest exit
     * @param doorEdgeFilter door edges it rejects are not used
     */
    public ExitGoal(Collection<ANode> nodes, Predicate<WingedEdge> doorEdgeFilter)
    {
        this.nodes = nodes;
        d_doorEdgeFilter = doorEdgeFilter;
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent)
    {
        return new Instance(this, getExits(kb));
    }

    /**
     * The exit door nodes of this goal (every exit for null) with a door edge the filter accepts;
     * all of them when the filter leaves none.
     */
    private List<ANode> getExits(KB kb)
    {
        // null means every exit door node in the model, gathered anew at each begin.
        Collection<ANode> candidates = nodes;
        if (candidates == null)
        {
            candidates = new ArrayList<>();
            for (ANode door : kb.getDoorNodes())
            {
                if (door.isExitDoor())
                    candidates.add(door);
            }
        }
        List<ANode> exits = new ArrayList<>();
        for (ANode n : candidates)
        {
            // Non-door nodes always pass. A door passes when any one of its door edges is
            // accepted.
            if (!n.isDoor() || n.getDoorEdges().stream().anyMatch(d_doorEdgeFilter))
                exits.add(n);
        }
        // with every exit filtered out (a source at the only exit) the filter cannot be kept
        return exits.isEmpty() ? new ArrayList<>(candidates) : exits;
    }

    private final Predicate<WingedEdge> d_doorEdgeFilter;

    /**
     * Running state: a room seek toward the exit door nodes, reached once the agent is out.
     */
    public static class Instance implements ISeekGoalInstance
    {
        private static final long serialVersionUID = 1L;

        private final ExitGoal d_goal;
        private final RoomGoal.Instance d_seek;

        public Instance(ExitGoal goal, Collection<ANode> exits)
        {
            d_goal = goal;
            // The exit list is fixed when the goal begins; beginning again recomputes it. The room
            // seek gets no KB or agent.
            d_seek = new RoomGoal(exits).begin(null, null);
        }

        @Override
        public ExitGoal getGoal()
        {
            return d_goal;
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent)
        {
            // An agent that is done, or in no node, counts as having left the model.
            return agent.isDone() || agent.getOcc().curNode == null;
        }

        @Override
        public void end(KB kb, OccAgent agent)
        {
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue crossedDoor)
        {
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
        {
            return d_seek.generateSteeringBehavior(kb, agent);
        }

        @Override
        public ISeekCalc getIdleSeek(KB kb, OccAgent agent)
        {
            return d_seek.getIdleSeek(kb, agent);
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent)
        {
            return d_seek.getProgress(kb, agent);
        }

        @Override
        public boolean contains(KB kb, OccAgent agent, TriPoint tp)
        {
            return d_seek.contains(kb, agent, tp);
        }

        @Override
        public Collection<ANode> getDestinationRooms()
        {
            return d_seek.getDestinationRooms();
        }

        @Override
        public TriPoint getSeekPoint(KB kb, OccAgent agent)
        {
            return d_seek.getSeekPoint(kb, agent);
        }

        @Override
        public boolean isUrgent(KB kb, OccAgent agent)
        {
            // Unlike elevator goals, exits never take precedence.
            return false;
        }
    }
}
