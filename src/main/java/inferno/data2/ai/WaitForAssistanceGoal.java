/*
 * Idle goal that keeps a vehicle agent waiting in place until it is fully occupied. When begun by
 * a VehicleAgent, it registers one AssistInfo with every team in the set; that info bundles the
 * vehicle with goals for attaching to it and for passive mode. The instance never reports progress
 * and has no end time. For any agent that is not a vehicle it registers nothing and is never
 * reached.
 */
package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.WaitInPlace;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;

/**
 * Vehicle wait goal.
 *
 */
public class WaitForAssistanceGoal implements IIdleGoal, Serializable
{
    static final long serialVersionUID = 37965232822695345L;
    
    public final Set<AssistedEvacTeam> teams;
    
    public WaitForAssistanceGoal(AssistedEvacTeam ... evacTeams) {
        this(Sets.fromArrayLIHS(evacTeams));
    }

    public WaitForAssistanceGoal(Collection<AssistedEvacTeam> evacTeams) {
        super();
        // A Set argument is kept by reference, so later changes to the caller's set show up here.
        // Any other collection is copied into a LinkedIdentityHashSet, which drops repeats of the
        // same object.
        this.teams = (evacTeams instanceof Set ? (Set<AssistedEvacTeam>)evacTeams : new LinkedIdentityHashSet<AssistedEvacTeam>(evacTeams));
    }

    public boolean equals(Object obj)
    {
        // Equality and hashing follow the team set's own equals and hashCode.
        return (obj == this) || ((obj instanceof WaitForAssistanceGoal) && ((WaitForAssistanceGoal)obj).teams.equals(teams));
    }

    public int hashCode()
    {
        return (0x1F332FE ^ teams.hashCode());
    }
    
    @Override
    public boolean isImmediate()
    {
        return (false);
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent me)
    {
        if(me instanceof VehicleAgent) {
            AssistedEvacTeam.AssistInfo info = getInfo(kb, (VehicleAgent) me);
            for(AssistedEvacTeam t : teams) {
                // Every team receives the same AssistInfo object built for this begin call.
                t.addClient(info);
            }
        }

        return new Instance(this);
    }

    private AssistedEvacTeam.AssistInfo getInfo(KB kb, VehicleAgent v) {
        AttachToAgentGoal attach = new AttachToAgentGoal(v, kb);
        PassiveModeGoal passive = new PassiveModeGoal(v, kb);
        return new AssistedEvacTeam.AssistInfo(v, attach, passive);
    }

    public static class Instance implements IIdleGoalInstance
    {
        static final long serialVersionUID = 1L;
        
        public Instance(WaitForAssistanceGoal goal)
        {
            waitForAssistanceGoal = goal;
        }
        
        private WaitForAssistanceGoal waitForAssistanceGoal;

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent me)
        {
           return WaitInPlace.INSTANCE;
        }

        @Override
        public IIdleGoal getGoal()
        {
            return waitForAssistanceGoal;
        }

        @Override
        public boolean isReached(KB kb, OccAgent me)
        {
            // The wait ends only through the vehicle filling up.
            if(me instanceof VehicleAgent)
                return (((VehicleAgent)me).isFullyOccupied());
            else
                return (false);
        }
        
        @Override
        public void end(KB kb, OccAgent agent) {
            IIdleGoalInstance.super.end(kb, agent);
        }

        public void doorCrossed(OccAgent me, DoorQueue crossedDoor)
        {
        }

        @Override
        public double getEndTime(KB kb) {
            // An infinite end time means the goal never expires by time alone.
            return Double.POSITIVE_INFINITY;
        }
        
        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent) {
            return IProgressNote.NOT_PROGRESSING;
        }
    }
}
