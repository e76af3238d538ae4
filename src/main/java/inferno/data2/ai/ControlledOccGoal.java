/*
 * Lets an occupant be steered from outside the usual path logic. A single shared goal object
 * begins instances whose steering behavior is a Controls object. Controls keeps one Steer that set
 * replaces and steer returns unchanged. The instance holds the agent in place when idle and counts
 * as reached after a crossing onto an exit door.
 */
package inferno.data2.ai;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.Steer;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.Seek;

import java.io.Serializable;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

public class ControlledOccGoal implements IGoal, Serializable {
    static final long serialVersionUID = 1L;
    /**
     * Shared singleton; the constructor is protected, and every instance reports INSTANCE as its
     * goal.
     */
    public static final ControlledOccGoal INSTANCE = new ControlledOccGoal();
    
    protected ControlledOccGoal() {
    }

    @Override
    public IGoalInstance begin(KB kb, OccAgent agent) {
        return new ControlledOccGoalInstance();
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    /**
     * Keeps the latest Steer; steer and set are synchronized on this object, so a steer call sees
     * either the old Steer or the new one.
     */
    public static class Controls implements ISteeringBehavior, Serializable {
        private Steer d_steer;
        
        public Controls(OccAgent agent) {
            //start standing still, facing the agent's current direction
            d_steer = new Steer(null, new Vector3d(), agent.getDirFacing(),
                    OccPriority.init(1,0.0), 1.0, Filters.acceptAll(), new OccAgent[0]);
        }
        
        @Override
        public double getTimeLimit(KB kb, OccAgent agent) {
            return Double.POSITIVE_INFINITY;
        }
        
        @Override
        public void doorCrossed(double time, OccAgent agent, DoorQueue crossedDoor) {
        }
        
        @Override
        public PathFollow getPathFollow(OccAgent agent) {
            return null;
        }

        /**
         * The seek segment runs from the agent's position to position plus orient, so its length
         * is that of orient.
         */
        @Override
        public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
            //generate a seek curve for localization purposes, so that we don't go somewhere we ought not...
            return Util.generateSeekCurve(kb,agent, 
                    new LineSeg3D(agent.getPos(), 
                            Util3D.add(agent.getPos(), 
                                        agent.getOcc().orient)), 
                    true, EdgeFilters.rejectAllExits()); //we don't want to cross doors just via controls
        }
        
        @Override
        public synchronized Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve, Predicate<OccAgent> collisionFilter) {
            return d_steer;
        }
        
        /**
         * Scales dir to the given speed, keeping the previous priority and collision filter. For
         * example, dir (3,4,0) with speed 2 gives velocity (1.2,1.6,0). A zero dir leaves a zero
         * velocity whatever the speed.
         */
        public synchronized void set(Vector3d dir, double speed) {
            Vector3d vel = new Vector3d(dir);
            if (vel.length() > 0)
                vel.scale(speed / vel.length());
            d_steer = new Steer(null, vel, dir, d_steer.priority, 1.0, d_steer.collisionFilter, new OccAgent[0]);
        }

    }
    
    protected static class ControlledOccGoalInstance implements IGoalInstance, Serializable {
        static final long serialVersionUID = 1L;
        /**
         * Each door crossing overwrites this, so a later crossing onto a non-exit door sets it
         * back to false.
         */
        private boolean d_crossedExit = false;
        
        @Override
        public IGoal getGoal() {
            return INSTANCE;
        }

        @Override
        public ISeekCalc getIdleSeek(KB kb, OccAgent occ) {
            // When idle, the agent seeks its own current location, with 0.5 as the Seek parameter.
            PathGen.PointGoal goal = new PathGen.PointGoal(occ.getLoc());
            Shortest shortestPath = new Shortest(Arrays.asList(goal));
            return new Seek(kb,occ,shortestPath,0.5);
        }

        @Override
        public void end(KB kb, OccAgent agent) {
        }


        @Override
        public boolean isReached(KB kb, OccAgent agent) {
            return d_crossedExit;
        }

        @Override
        public boolean isSeeking(KB kb, OccAgent agent) {
            return true;
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {
            d_crossedExit = (crossedDoor != null) && crossedDoor.isExitDoor();
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent) {
            return IProgressNote.PROGRESSING;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            // Each call returns a new Controls that starts at rest, so a caller steering the agent
            // must hold on to the returned object.
            return new Controls(agent);
        }
    }
}
