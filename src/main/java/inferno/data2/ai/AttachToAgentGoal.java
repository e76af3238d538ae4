/*
 * Moves an occupant onto a VehicleAgent in two phases. While approaching, a PointGoal targets the
 * vehicle's reserved spot for this agent if one exists. Otherwise it targets the vehicle's
 * location at that moment, with a tolerance from getAttachDist. preMove switches once to the
 * attach phase when the agent is close enough, and from then on builds a PointGoal to the reserved
 * spot each tick. The goal counts as reached when the spot is reached, the attach time limit runs
 * out, the vehicle is full, or the spot is lost. Only a goal that ends without being canceled
 * makes the occupant passive and lowers its priority.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.OccPriority;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point3d;

public class AttachToAgentGoal implements ISeekGoal, Serializable {
    private static final long serialVersionUID = 1L;
    public final VehicleAgent goToAgent;

    public AttachToAgentGoal(VehicleAgent goToAgent, KB kb) {
        this.goToAgent = goToAgent;
    }
    
    @Override
    public boolean isImmediate() {
        return false;
    }
    
    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent) {
        return new AttachToAgentGoalInstance(this, goToAgent, kb, agent);
    }

    public static class AttachToAgentGoalInstance implements ISeekGoalInstance, Serializable {
        final static long serialVersionUID = 1L;
        private AttachToAgentGoal d_attachToAgentGoal;
        /**
         * True until attach begins; preMove can only set it to false, never back.
         */
        private boolean d_approachingAgent = true;
        /**
         * NaN until the first spot goal instance is created; after that it holds the sim time of
         * that moment.
         */
        private double d_tAttachBegin = Double.NaN;
        private PointGoal.Instance d_goToSpotGoalInstance;
        /**
         * NaN until isReached computes the attach time limit, then fixed.
         */
        private double d_maxAttachTime = Double.NaN;
        private boolean d_isCanceled = false;
        
        private VehicleAgent d_goToAgent;
        private PointGoal.Instance d_goToAgentPointGoalInstance = null;

        public AttachToAgentGoalInstance(AttachToAgentGoal attachToAgentGoal, VehicleAgent goToAgent, KB kb, OccAgent agent) {
            d_attachToAgentGoal = attachToAgentGoal;
            d_goToAgent = goToAgent;
        }
        
        @Override
        public ISeekGoal getGoal() {
            return d_attachToAgentGoal;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            // Delegates to the PointGoal instance that matches the current phase.
            return getCurrentGoalInstance(kb, agent).generateSteeringBehavior(kb, agent);
        }
        
        private PointGoal.Instance getCurrentGoalInstance(KB kb, OccAgent agent) {
            initGoToAgentPointGoal(kb,agent);
            return (d_approachingAgent) ? d_goToAgentPointGoalInstance : d_goToSpotGoalInstance;
        }
        
        /**
         * Builds the approach goal once and only while approaching; later calls return at once.
         */
        private void initGoToAgentPointGoal(KB kb, OccAgent agent) {
            if (d_goToAgentPointGoalInstance != null || !d_approachingAgent) { return; }
            PointGoal goToAgentPointGoal;
            // The reserved spot is preferred, with the agent's own radius as the tolerance.
            final ITpSource tpSrc = d_goToAgent.getReservedSpotWithBackup(agent);
            if (tpSrc != null) {
                goToAgentPointGoal = new PointGoal(tpSrc, agent.getRadius());
            }
            else {
                // Fallback target is a snapshot of the vehicle's triangle and location. Because
                // the instance is cached, it does not follow the vehicle if it moves.
                TriPoint triPrev = new TriPoint(d_goToAgent.getOcc().tri, d_goToAgent.getOcc().loc);
                double attachDist = getAttachDist(kb, agent, triPrev.p);
                goToAgentPointGoal = new PointGoal(triPrev, attachDist);
            }
            d_goToAgentPointGoalInstance = (PointGoal.Instance) goToAgentPointGoal.begin(kb, agent);
        }

        /**
         * Builds a fresh PointGoal from the same point source and radius as the approach goal,
         * with an extra true argument, and returns its steering.
         */
        public ISteeringBehavior getSimpleSteering(KB kb, OccAgent agent) {
            initGoToAgentPointGoal(kb,agent);
            PointGoal simpleGoal = new PointGoal( ((PointGoal)d_goToAgentPointGoalInstance.getGoal()).ptSrc, 
                        ((PointGoal)d_goToAgentPointGoalInstance.getGoal()).radius, true);
            return simpleGoal.begin(kb, agent).generateSteeringBehavior(kb, agent);
        }
        
        /**
         * Twice the larger of the vehicle's enclosing radius and the goal point's distance from
         * the vehicle, plus comfortDist and the agent's own enclosing radius. For example, radius
         * 1.0, distance 0.5, comfortDist 0.3 and own radius 0.25 give 2×1.0+0.3+0.25 = 2.55.
         */
        private double getAttachDist(KB kb, OccAgent agent, Point3d goalLoc) {
            return 2.0*  Math.max(d_goToAgent.getCollisionShape().getEnclosingRadius(), goalLoc.distance(d_goToAgent.getPos()))
                 + agent.getOcc().comfortDist + agent.getCollisionShape().getEnclosingRadius();
        }
        
        private boolean getAttachBegin(KB kb, OccAgent agent) {
            //see if we have reached the other occ with getAttachDist
            if (d_goToAgentPointGoalInstance.isReached(kb, agent)) { return true; }
            
            // The tolerance is recomputed each call, since the vehicle may have moved relative to
            // the target point.
            final double attachDist = getAttachDist(kb, agent, 
                                            ((PointGoal) d_goToAgentPointGoalInstance.getGoal()).ptSrc.getTriPoint().p);
            
            // Squared distances are compared, so no square root is needed.
            if (((PointGoal)d_goToAgentPointGoalInstance.getGoal()).ptSrc.getTriPoint().p.distanceSquared(agent.getLoc().p)> attachDist*attachDist) 
            {
                return false;
            }

            //within attach distance, check how close the path gets us to the destination
            final PathFollow path = agent.getPathFollow();
            assert path != null;
            // With no path to judge, being within attach distance is enough.
            if (path == null) {
                return true;
            }
            return path.isCloseToDestination(agent, attachDist);
        }
        
        @Override
        public Collection<ANode> getDestinationRooms() {
            return Collections.emptyList();
        }
        
        @Override
        public void preMove(KB kb, OccAgent agent, double dt) {
            // The phase switch is tested before the attach block, so the first attach-phase tick
            // happens in the same call.
            if (d_approachingAgent) {
                initGoToAgentPointGoal(kb,agent);
                if (getAttachBegin(kb, agent)) {
                    d_approachingAgent = false;
                }
            }
            
            if (!d_approachingAgent) {
                // The spot is queried again on every tick once attaching, so a lost reservation
                // cancels the goal. A new spot instance replaces the old one each tick, but the
                // start time is recorded only the first time.
                ITpSource tpSource = d_goToAgent.getReservedSpotWithBackup(agent);
                if (tpSource == null) {
                    //it's not going to work out, we've lost our spot
                    d_isCanceled = true;
                }
                else {
                    //switch over.
                    PointGoal goToSpotPointGoal = new PointGoal(tpSource,agent.getRadius());
                    d_goToSpotGoalInstance = (PointGoal.Instance) goToSpotPointGoal.begin(kb, agent);
                    if (d_goToSpotGoalInstance != null && Double.isNaN(d_tAttachBegin)) {
                        d_tAttachBegin = kb.getCurrentSimTime();
                    }
                }
            }
        }
        
        public VehicleAgent getGoToAgent() {
            return d_goToAgent;
        }
        
        public PointGoal.Instance getGoToSpotGoalInstance() {
            return d_goToSpotGoalInstance;
        }

        @Override
        public void end(KB kb, OccAgent agent) {
            // A canceled attachment leaves the occupant's passivity and priority as they were.
            if (d_isCanceled) { return; }
            agent.getOcc().isPassive = true;
            agent.getOcc().priority = OccPriority.lower(agent.getOcc().priority);
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent) {
            // Reporting reached when canceled lets the goal end instead of waiting for a spot it
            // cannot use.
            if (d_isCanceled) { return true; }
            
            if (d_goToAgent.isFullyOccupied()) {
                //we missed a window, not going to happen.
                d_isCanceled = true;
                return true;
            }
            
            if (!d_approachingAgent && d_goToSpotGoalInstance != null) {
                if (d_goToSpotGoalInstance.isReached(kb,agent)) {
                    return true;
                }
                // Without a start time, no time limit can apply yet.
                if (Double.isNaN(d_tAttachBegin)) {
                    return false;
                }
                // The limit is twice the travel time from rest, at the agent's max velocity and
                // start acceleration, over the longer of the straight-line and remaining path
                // distances. When the path is missing or its length is infinite, nothing is cached
                // and the next call tries again.
                if (Double.isNaN(d_maxAttachTime)) {
                    final PathFollow pf = agent.getPathFollow();
                    if (pf == null) {
                        return false;
                    }
                    final double lenToGoal = pf.getRemainingDistance(agent,true);
                    if (Double.isInfinite(lenToGoal)) {
                        return false;
                    }
                    
                    final double goalTravelGuess = ((PointGoal)d_goToSpotGoalInstance.getGoal()).
                                                                            ptSrc.getTriPoint().p.distance(agent.getLoc().p);
                    double finalDist = Math.max(goalTravelGuess,lenToGoal);
                    double maxVel = OccAgent.getMaxVel(kb,agent.getOcc(),null);
                    d_maxAttachTime = 2.0*OccAgent.calcTravelTime(0, maxVel, agent.getMaxStartAccel(kb), finalDist);
                }
                // Times out once the elapsed time since attach began exceeds the limit.
                double dt = kb.getCurrentSimTime()-d_tAttachBegin;
                return (dt > d_maxAttachTime);
            }
            return false;
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent) {
            return getCurrentGoalInstance(kb, agent).getProgress(kb,agent);
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue queue) {
        }
        
        @Override
        public boolean needsNewSteeringBehavior(KB kb, OccAgent agent) {
            // Once attaching, new steering is requested on every check because preMove replaces
            // the spot instance each tick.
            return !d_approachingAgent;
        }
        
        @Override
        public boolean contains(KB kb, OccAgent agent, TriPoint pt) {
            if (d_approachingAgent) {
                initGoToAgentPointGoal(kb,agent);
                return d_goToAgentPointGoalInstance.contains(kb, agent, pt);
            }
            return d_goToSpotGoalInstance.contains(kb, agent, pt);
        }
        
        @Override
        public TriPoint getSeekPoint(KB kb, OccAgent agent) {
            if (d_approachingAgent) {
                initGoToAgentPointGoal(kb,agent);
                return d_goToAgentPointGoalInstance.getSeekPoint(kb, agent);
            }
            return d_goToSpotGoalInstance.getSeekPoint(kb, agent);
        }
        
        @Override
        public ISeekCalc getIdleSeek(KB kb, OccAgent agent) {
            if (d_approachingAgent) {
                initGoToAgentPointGoal(kb,agent);
                return d_goToAgentPointGoalInstance.getIdleSeek(kb, agent);
            }
            return d_goToSpotGoalInstance.getIdleSeek(kb, agent);
        }
        
        @Override
        public boolean isUrgent(KB kb, OccAgent agent) {
            return false;
        }
    }
}
