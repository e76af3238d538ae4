/*
 * Walks an agent to a point supplied by an ITpSource and counts the goal as reached once the agent
 * is inside the radius with no obstruction between it and the point. begin hands out an Instance
 * bound to this goal. The instance builds a Shortest or LocallyQuickest planner according to
 * useShortestPlanner, and idles with a Seek over a single-goal Shortest planner. The progress note
 * lives on the goal in a transient field, so every instance of one goal shares it and it is not
 * serialized.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.util.theUtil;

public class PointGoal implements ISeekGoal, Serializable{
    static final long serialVersionUID = 1L;
    /** the point to seek to */
    public final ITpSource ptSrc;
    /** the distance from the point out to which "reached" will be returned */
    public final double radius;

    /** whether to use a shortest path planner or a locally quickest planner */
    private boolean useShortestPlanner = false;

    public PointGoal(ITpSource ptSrc, double radius)
    {
        this.ptSrc = ptSrc;
        this.radius = radius;
    }
    public PointGoal(TriPoint p, double radius) {
        this(new ITpSource.ConstTpSource(p), radius);
    }
    public PointGoal(ITpSource ptSrc, double radius, boolean useShortest) {
        this(ptSrc,radius);
        this.useShortestPlanner=useShortest;
    }

    @Override
    public int hashCode() {
        // Hash and equals both read the point the source yields at call time. Two goals with
        // different sources that currently yield equal points therefore match, and
        // useShortestPlanner takes no part in either.
        return 1714717917+ptSrc.getTriPoint().hashCode()+theUtil.hashCode(radius);
    }
    @Override
    public boolean equals(Object o) {
        if(o==this)
            return true;
        else if(!(o instanceof PointGoal))
            return false;
        PointGoal other = (PointGoal) o;
        return ptSrc.getTriPoint().equals(other.ptSrc.getTriPoint()) &&
                radius==other.radius;
    }

	@Override
	public boolean isImmediate() {
		return false;
	}
    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent me) {
        // kb and me are ignored; each call returns a fresh Instance that shares this goal and its
        // progress note.
        return new Instance(this);
    }

    public static class Instance implements ISeekGoalInstance
    {
        private PointGoal pointGoal;

        public Instance(PointGoal pointGoal) {
            this.pointGoal=pointGoal;
        }

        @Override
        public ISeekGoal getGoal() {
            return pointGoal;
        }

        @Override
        public boolean isUrgent(KB kb, OccAgent me) {
            return false;
        }

        @Override
        public TriPoint getSeekPoint(KB kb, OccAgent me) {
            return pointGoal.ptSrc.getTriPoint();
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent me) {
            IPathPlanner iplanner;
            // Shortest is given a PathGen point goal built from the same source. LocallyQuickest
            // is given a PointTarget and a queue-size time estimate for this agent.
            if(pointGoal.useShortestPlanner) {
                PathGen.PointGoal goal = new PathGen.PointGoal(pointGoal.ptSrc);
                iplanner = new Shortest(goal);
            } else {
                iplanner = new LocallyQuickest(me, new LocalTimeEstimate.QueueSizes(), new PointTarget(pointGoal.ptSrc));
            }
            return SteerUtil.newSeekSteer(kb,me,iplanner);
        }

        @Override
        public void end(KB kb, OccAgent me) {
        }

        @Override
        public boolean isReached(KB kb, OccAgent me) {
            // true if we are within the radius of the source.
            // note that we also want to ensure there is nothing in the way (e.g. closed door)
            if(this.contains(kb, me, me.getLoc())) {
                // Being within the radius is not enough: the mesh must also report no obstruction
                // from the agent's location to the point, tested with zero width and with every
                // edge accepted.
                return !kb.getMesh().isPathObstructed(me.getLoc(), pointGoal.ptSrc.getTriPoint(), 0, EdgeFilters.acceptAll());
            } else
                return false;
        }

        @Override
        public void doorCrossed(OccAgent me, DoorQueue crossedDoor) {
        }

        @Override
        public boolean contains(KB kb, OccAgent me, TriPoint point) {
            // Compares squared distances to avoid a square root. For example, radius 2 gives a
            // limit of 4, so a point 1.5 away (2.25) is inside. Only the coordinates are compared,
            // not the triangles.
            return point.p.distanceSquared(pointGoal.ptSrc.getTriPoint().p)<=pointGoal.radius*pointGoal.radius;
        }

        @Override
        public ISeekCalc getIdleSeek(final KB kb, final OccAgent me) {
            // Re-reads the point through getSeekPoint, so the idle seek follows the source's
            // current point. It stops within the same radius used by contains.
            PathGen.PointGoal ptgoal1 = new PathGen.PointGoal(this.getSeekPoint(kb, me));
            List<PathGen.PointGoal> goals = Arrays.asList(ptgoal1);
            Shortest planner = new Shortest(goals);
            return new Seek(kb, me, planner, pointGoal.radius);
        }
        

        @Override
        public IProgressNote getProgress(KB kb, OccAgent me) {
            // The previous note is handed back to GoalUtil and then replaced. On the first call,
            // and after deserialization, that previous note is null.
            pointGoal.d_progress = GoalUtil.getSeekProgress(kb, me, pointGoal.d_progress);
            return pointGoal.d_progress;
        }
        @Override
        public Collection<ANode> getDestinationRooms() {
            return Collections.emptySet();
        }
    }
    private transient IProgressNote d_progress;
}
