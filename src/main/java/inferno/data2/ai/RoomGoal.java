package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ASeek;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.SeekPathAwayFromDoors;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.RoomTarget;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * Walks the agent to the given room(s).
 * Collection must not be empty.
 */
public class RoomGoal implements ISeekGoal, Serializable
{
    private static final long serialVersionUID = 3650842319151241671L;

    /**
     * Constructor
     * @param rooms The room(s) to walk to.  Collection must not be
     * null or empty.
     */
    public RoomGoal(Collection<ANode> rooms)
    {
        // The caller's collection is held as given, so later changes to it change this goal's
        // equality and hash.
        d_rooms = rooms; // explicitly do not call toLIHS so we can compare by
        // deep structure instead of identity!
    }

    public int hashCode() {
        // Uses a set-based hash so that it stays consistent with setsEqual in equals.
        return -1883596+GoalUtil.setHashCode(d_rooms);
    }
    public boolean equals(Object o)
    {
        if(o == this)
            return (true);

        if((o instanceof RoomGoal) == false)
            return (false);

        RoomGoal g = (RoomGoal)o;

        return GoalUtil.setsEqual(d_rooms, g.d_rooms);
    }

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
    public RoomGoal.Instance begin(KB kb, OccAgent me)
    {
        return new RoomGoal.Instance(this);
    }

    public Collection<ANode> getRooms()
    {
        return d_rooms;
    }

    /**
     * Creates a locally quickest planner towards the goal rooms.
     */
    public IPathPlanner getPathPlanner(KB kb, OccAgent me)
    {
        // A new planner is built on each call, so every steering or idle behavior gets its own
        // planner state.
        RoomTarget target = new RoomTarget(d_rooms);

        return new LocallyQuickest(me, new LocalTimeEstimate.QueueSizes(), target);
    }

    private final Collection<ANode> d_rooms;

    public static class Instance implements Serializable, ISeekGoalInstance
    {
        private static final long serialVersionUID = 1L;
        /**
         * constructor
         *
         * @param rg
         *        the RoomGoal that this instance instantiates
         */
        public Instance(RoomGoal rg) {
            d_goal = rg;
        }

        @Override
        public RoomGoal getGoal()
        {
            return d_goal;
        }

        @Override
        public boolean isReached(KB kb, OccAgent me)
        {
        	// Reached only by membership of the occupant's current node; the position inside the
        	// room is not checked.
        	if(this.d_goal.d_rooms.contains(me.getOcc().curNode)) {
        		return true;
        	} else {
        		return false;
        	}
        }

        @Override
        public void doorCrossed(final OccAgent me, final DoorQueue crossedDoor)
        {
        }

        @Override
        public void end(final KB kb, final OccAgent me)
        {
        	
        }


        @Override
        public IProgressNote getProgress(KB kb, OccAgent me)
        {
            this.d_progress = GoalUtil.getSeekProgress(kb, me, this.d_progress);

            return (this.d_progress);
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(final KB kb, final OccAgent me)
        {
                IPathPlanner iplanner = d_goal.getPathPlanner(kb, me);

                return (SteerUtil.newSeekSteer(kb, me, iplanner));
            
        }

        /**
         * idle-behavior for the seek goal. See getIdleSeek for method details.
         * 
         * @param kb
         *        knowledge base
         * @param me
         *        the agent to move
         * @param useCurrentRoom
         *        if true, the agent should avoid moving between rooms
         * @return the idle seek calculation using the specified parameters
         */
        public ISeekCalc getIdleSeek(KB kb, OccAgent me, boolean useCurrentRoom)
        {
            // A room counts as finite capacity only when its radius modifier is exactly 0 and its
            // occupant limit is set. A null modifier counts as not finite.
            Predicate<ANode> finiteCapacity = r -> {
                return r.getRadiusModifier()!=null&&r.getRadiusModifier().doubleValue()==0&&r.getMaxOccupants()!=Integer.MAX_VALUE;
            };
            final ASeek seekScheme;
            // One finite room is enough to use WanderRoom for the whole set.
            if(d_goal.getRooms().stream().anyMatch(finiteCapacity)) {
                seekScheme = new WanderRoom(kb, me, d_goal.getRooms());
            } else {
                    // fall back to a 'steering' behavior [continuous radiusmod
                    // and infinite capacity override]
                    seekScheme = new SeekPathAwayFromDoors(kb, me, d_goal.getRooms(), useCurrentRoom);
            }
            
            final IPathPlanner planner = d_goal.getPathPlanner(kb, me);

            // WanderRoomSafe wraps the chosen scheme with the planner, presumably so the agent can
            // head back to the rooms.
            return new WanderRoomSafe(seekScheme, d_goal.getRooms(), planner);
        }

        @Override
        public ISeekCalc getIdleSeek(KB kb, OccAgent me)
        {
            // Do we expect to pull a detach soon?
            boolean attachedToSoon = false;
            
            if(me.getOcc().requiresAssistance) { // could also use instanceof Occupant, but would still require this method 
                // Only later goals are scanned. The first upcoming detach sets the flag, while any
                // seek goal met first ends the scan without setting it.
                for(int goalIdx = me.getOcc().d_goalIndex + 1; goalIdx < me.getOcc().behavior.size(); ++goalIdx) {
                    IGoal potentialUpcomingGoal = me.getOcc().behavior.get(goalIdx);

                    if(potentialUpcomingGoal instanceof DetachGoal) {
                        // if we have an upcoming detach goal, then need to retain presence within the room...
                        attachedToSoon = true;
                        break;
                    } else if(potentialUpcomingGoal instanceof ISeekGoal) {
                        // if we move off before the detach goal, then this confuses the attachment logic...
                        break;
                    }
                    // other goals are skipped
                }
            }

            return getIdleSeek(kb, me, attachedToSoon);
        }


        @Override
        public boolean isUrgent(KB kb, OccAgent me)
        {
            // we are urgent if one of our rooms is an elevator lobby
            for(ANode room : d_goal.d_rooms)
            {
                // Any room with an elevator level makes the goal urgent.
                if(room.getElevatorLevel() != null)
                    return (true);
            }

            return (false);
        }
        @Override
        public Collection<ANode> getDestinationRooms() {
            return d_goal.d_rooms;
        }

		@Override
		public TriPoint getSeekPoint(KB kb, OccAgent me) {
            ANode n = null;
            if(d_goal.d_rooms.contains(me.getOcc().curNode)){
                n = me.getOcc().curNode;
            }
            else{
                // Uses the collection's first element, which depends on its iteration order. An
                // empty collection throws here.
                n = d_goal.d_rooms.iterator().next();
            }
            if(n==null){
                return me.getLoc();
            }
            List<Tri> t = n.getMesh();
            if(t.isEmpty()){
                return me.getLoc();
            }
            else{
                // Seeks the center of the room's first triangle, not a point chosen by distance.
                return new TriPoint(t.get(0), t.get(0).center);
            }
		}

		@Override
		public boolean contains(KB kb, OccAgent me, TriPoint point) {
            return (this.d_goal.d_rooms.contains(point.tri.node));
		}

        private final RoomGoal d_goal;
        private transient IProgressNote d_progress;
    }
}
