package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.AABox;

/**
 * Seek goal that goes to and rides one of the given elevators. The agent calls the elevators to
 * its own floor (the level nearest its height), walks into the car of that floor and is reached
 * once the car has discharged it at the discharge floor. An agent already on the discharge floor
 * has nothing to ride and is reached at once.
 */
public class ElevatorGoal implements ISeekGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * @param any true when any elevator may be used
     * @param elevators the elevators to choose from
     */
    public ElevatorGoal(KB kb, boolean any, List<Elevator> elevators)
    {
        d_any = any;
        d_elevators = elevators;
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    /** The elevators this goal may use. */
    public List<Elevator> getElevators()
    {
        return d_elevators;
    }

    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent)
    {
        return new Instance(this, kb, agent);
    }

    private final boolean d_any;
    private final List<Elevator> d_elevators;

    /**
     * Running state: the floor called and the car the agent walks to. While the agent is not yet in
     * a car it switches from a car that is not coming to its floor, or is full, to another of its
     * elevators that is coming with room for it.
     */
    public static class Instance implements ISeekGoalInstance
    {
        private static final long serialVersionUID = 1L;

        private final ElevatorGoal d_goal;
        /** The floor id called; -1 when there is nothing to ride. */
        private final int d_floor;
        private Elevator d_elevator;
        private RoomGoal.Instance d_seek;
        private boolean d_newSteering;
        private boolean d_inCar;
        private boolean d_carOpen;

        public Instance(ElevatorGoal goal, KB kb, OccAgent agent)
        {
            d_goal = goal;
            // Height is compared against each pickup node's lowest z. Among levels at equal
            // height, the car whose box centre is nearest in xy wins.
            double z = agent.getPos().z;
            ElevatorLevel nearest = null;
            Elevator nearestElev = null;
            // Both start at infinity, so the first level seen is always taken until a closer one
            // appears.
            double best = Double.POSITIVE_INFINITY, bestDist = best;
            for (Elevator e : goal.d_elevators)
            {
                for (ElevatorLevel level : e.getLevels())
                {
                    AABox b = level.pickupNode.getGeometryBounds();
                    double dz = Math.abs(b.getMinZ() - z);
                    // of the levels at one height, the car nearest the agent
                    double dist = Math.hypot((b.getMinX() + b.getMaxX()) / 2 - agent.getPos().x,
                            (b.getMinY() + b.getMaxY()) / 2 - agent.getPos().y);
                    if (dz < best || (dz == best && dist < bestDist))
                    {
                        best = dz;
                        bestDist = dist;
                        nearest = level;
                        nearestElev = e;
                    }
                }
            }
            // With no elevators or levels, or when the nearest floor is already the discharge
            // floor, there is nothing to ride. d_floor becomes -1, and no car or seek is set.
            if (nearest == null || nearest.pickupNode == nearestElev.getDischargeNode())
            {
                d_floor = -1;
            }
            else
            {
                d_floor = nearest.levelId;
                setElevator(nearestElev, agent);
            }
        }

        @Override
        public ElevatorGoal getGoal()
        {
            return d_goal;
        }

        /** The floor the agent calls the elevators to, or -1 when it calls none. */
        public int getCallFloor()
        {
            return d_floor;
        }

        private void setElevator(Elevator e, OccAgent agent)
        {
            d_elevator = e;
            // Every car is sought at the same floor id, so each listed elevator must have a level
            // d_floor. The room seek is begun with no KB.
            d_seek = new RoomGoal(Collections.singleton(e.getLevel(d_floor).pickupNode)).begin(null, agent);
            // The old seek is dropped, and steering is rebuilt at the next check.
            d_newSteering = true;
        }

        /** True while the agent is in the car it heads for (waiting or riding). */
        private boolean isInCar(OccAgent agent)
        {
            return d_floor >= 0 && agent.getOcc().curNode == d_elevator.getLevel(d_floor).pickupNode;
        }

        @Override
        public void preMove(KB kb, OccAgent agent, double dt)
        {
            // Nothing to ride, so no car is watched.
            if (d_floor < 0)
                return;
            boolean inCar = isInCar(agent);
            if (inCar != d_inCar)
            {
                // in the car the agent stops seeking it and waits for the ride
                d_inCar = inCar;
                d_newSteering = true;
            }
            // Open means the car stands at this floor in pickup. A change either way forces new
            // steering.
            boolean open = d_elevator.getState() == Elevator.STATE_PICKUP
                    && d_elevator.getActiveLevel().levelId == d_floor;
            if (open != d_carOpen)
            {
                // the way into the car opens or closes: plan again
                d_carOpen = open;
                d_newSteering = true;
            }
            // In the car, or while the chosen car still comes, the agent keeps it. Otherwise it
            // takes the first other coming car in list order, and keeps the current one when none
            // comes.
            if (inCar || isComing(d_elevator, agent))
                return;
            for (Elevator e : d_goal.d_elevators)
            {
                if (e != d_elevator && isComing(e, agent))
                {
                    setElevator(e, agent);
                    return;
                }
            }
        }

        /** True when e is on its way to, or open at, this floor with room for the agent. */
        private boolean isComing(Elevator e, OccAgent agent)
        {
            int s = e.getState();
            // The room check uses the active level's pickup node, which is this floor's car.
            return (s == Elevator.STATE_MOVING_TO_PICKUP || s == Elevator.STATE_PICKUP)
                    && e.getActiveLevel().levelId == d_floor && e.getActiveLevel().pickupNode.hasRoomFor(agent);
        }

        @Override
        public boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
        {
            // Reading the flag clears it, so each change yields one rebuild.
            boolean rv = d_newSteering;
            d_newSteering = false;
            return rv;
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent)
        {
            if (d_floor < 0)
                return true;
            ANode cur = agent.getOcc().curNode;
            // Reaching the discharge node of any listed elevator counts, not only that of the
            // chosen car.
            for (Elevator e : d_goal.d_elevators)
            {
                if (cur == e.getDischargeNode())
                    return true;
            }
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

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
        {
            // Cleared here as well, so a rebuild done without asking isn't repeated.
            d_newSteering = false;
            // With nothing to ride, or once in the car, the agent idles in place instead of
            // seeking.
            if (d_seek == null || isInCar(agent))
                return SteerUtil.newIdleSteer(kb, agent, () -> getIdleSeek(kb, agent),
                        () -> new ITpSource.ConstTpSource(agent.getLoc()));
            return d_seek.generateSteeringBehavior(kb, agent);
        }

        @Override
        public ISeekCalc getIdleSeek(KB kb, OccAgent agent)
        {
            // With nothing to ride, fall back to the agent's default goal.
            if (d_seek == null)
                return AiUtil.getDefaultCurrGoal(agent).getIdleSeek(kb, agent);
            return d_seek.getIdleSeek(kb, agent);
        }

        @Override
        public boolean isSeeking(KB kb, OccAgent agent)
        {
            return d_seek != null && !isInCar(agent);
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent)
        {
            // waiting for the car or riding it is progress
            if (!isSeeking(kb, agent))
                return IProgressNote.PROGRESSING;
            return d_seek.getProgress(kb, agent);
        }

        @Override
        public boolean contains(KB kb, OccAgent agent, TriPoint tp)
        {
            return d_seek != null && d_seek.contains(kb, agent, tp);
        }

        @Override
        public Collection<ANode> getDestinationRooms()
        {
            return (d_seek == null) ? Collections.emptySet() : d_seek.getDestinationRooms();
        }

        @Override
        public TriPoint getSeekPoint(KB kb, OccAgent agent)
        {
            // With nothing to ride, the seek point is the agent's own location.
            return (d_seek == null) ? agent.getLoc() : d_seek.getSeekPoint(kb, agent);
        }

        /** Elevator lobbies take precedence. */
        @Override
        public boolean isUrgent(KB kb, OccAgent agent)
        {
            return true;
        }
    }
}
