/*
 * Keeps an occupant in the room it stands in when the goal starts, for the rest of the run. The
 * single shared goal captures no state; each begin builds an Instance that wraps a RoomGoal
 * instance for that one room. The Instance hands room tests, destination rooms, the seek point and
 * idle seeking to that RoomGoal instance. It never reports itself reached, seeking, urgent or
 * stalled.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/**
 * Seek goal that moves the agent into its current room to fill it: rather than stopping at the
 * entrance it spreads into the room, away from the doors, and stays there for the rest of the run
 * (the goal is never reached). Stateless; all behaviors share INSTANCE.
 */
public class FillRoomGoal implements ISeekGoal, Serializable
{
    private static final long serialVersionUID = 1L;
    public static final FillRoomGoal INSTANCE = new FillRoomGoal();

    private FillRoomGoal()
    {
    }

    /**
     * Replaces a deserialized copy with the shared singleton, so identity checks against INSTANCE
     * still hold after a saved run is loaded.
     */
    private Object readResolve()
    {
        return INSTANCE;
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent)
    {
        // The room is fixed here, as the node the occupant is in at this moment; later moves do
        // not change which room is filled.
        return new Instance(agent.getOcc().curNode, agent);
    }

    /**
     * Running state: the room being filled.
     */
    public static class Instance implements ISeekGoalInstance
    {
        private static final long serialVersionUID = 1L;

        private final RoomGoal.Instance d_room;

        public Instance(ANode room, OccAgent agent)
        {
            // The room's geometry comes from a RoomGoal over a one-element set, begun with null as
            // the KB.
            d_room = new RoomGoal(Collections.singleton(room)).begin(null, agent);
        }

        @Override
        public FillRoomGoal getGoal()
        {
            return INSTANCE;
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent)
        {
            // Never reached, so the agent stays on this goal and never moves on to a later goal of
            // its script.
            return false;
        }

        @Override
        public void end(KB kb, OccAgent agent)
        {
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue crossedDoor)
        {
        }

        /** Spreads into the room, keeping to it. */
        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
        {
            // The target source is pinned to the agent's location when the behavior is built, and
            // the supplier defers the room's idle seek until the steering asks for it.
            return SteerUtil.newIdleSteer(kb, agent, () -> getIdleSeek(kb, agent),
                    () -> new ITpSource.ConstTpSource(agent.getLoc()));
        }

        @Override
        public ISeekCalc getIdleSeek(KB kb, OccAgent agent)
        {
            return d_room.getIdleSeek(kb, agent, true);
        }

        @Override
        public boolean isSeeking(KB kb, OccAgent agent)
        {
            return false;
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent)
        {
            // With isSeeking false, this always-progressing note keeps the stuck checker from
            // counting this agent as stalled.
            return IProgressNote.PROGRESSING;
        }

        @Override
        public boolean contains(KB kb, OccAgent agent, TriPoint tp)
        {
            return d_room.contains(kb, agent, tp);
        }

        @Override
        public Collection<ANode> getDestinationRooms()
        {
            return d_room.getDestinationRooms();
        }

        @Override
        public TriPoint getSeekPoint(KB kb, OccAgent agent)
        {
            return d_room.getSeekPoint(kb, agent);
        }

        @Override
        public boolean isUrgent(KB kb, OccAgent agent)
        {
            return false;
        }
    }
}
