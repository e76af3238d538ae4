/*
 * Groups vehicle-borne clients and the occupants assisting them into one team. Membership changes
 * are only queued by the add and remove methods, each under a lock on its own list, and take
 * effect when update runs. update applies the queued changes in a fixed order and drops agents
 * that are done. It then tells each assistant's current AssistOccupantsGoal instance which client
 * goals to drop or take on, and recomputes the finished flag. The team is finished once no client
 * vehicle has free room and no pending or active behavior still has a WaitForAssistanceGoal for
 * this team ahead of it.
 */
package inferno.data2.ai;

import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;
import inferno.sim.VehicleAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class AssistedEvacTeam implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String teamName;
    public final int teamId;
    /**
     * Maps each id in the priority list to its index in that list; for example [7, 3] gives {7→0,
     * 3→1}, and a repeated id keeps its later index.
     */
    public final Map<Integer, Integer> clientOrder;
    public final Map<OccAgent, AssistInfo> clients = new LinkedIdentityHashMap<>();
    /**
     * Pending changes are queued here and are not visible in clients or assistants until update
     * applies them and clears every queue.
     */
    private final List<AssistInfo> d_clientsToAdd = new ArrayList<>();
    private final List<OccAgent> d_clientsToRemove = new ArrayList<>();
    public final Set<OccAgent> assistants = new LinkedIdentityHashSet<>();
    private final List<OccAgent> d_assistantsToAdd = new ArrayList<>();
    private final List<OccAgent> d_assistantsToRemove = new ArrayList<>();
    private boolean d_finished = false;
    
    /**
     * Caches, per goal list compared by identity, the index of the last WaitForAssistanceGoal
     * naming this team, or -1. It is transient and built lazily, so after deserialization it is
     * null and gets rebuilt.
     */
    private transient Map<List<IGoal>, Integer> d_lastJoinOccurances = null;
    
    public AssistedEvacTeam(String teamName, List<Integer> assistPriority, int id) {
        this.teamName = teamName;
        this.teamId = id;
        this.clientOrder = new HashMap<>();
        setAssistOrder(assistPriority);
    }

    public void setAssistOrder(List<Integer> assistPriority) {
        // Cleared first so ids left out of the new list lose their old position.
        clientOrder.clear();
        for (int i=0; i<assistPriority.size(); i++) {
            clientOrder.put(assistPriority.get(i), i);
        }
    }
    
    /**
     * Only queues the client; it joins clients on the next update.
     */
    public void addClient(AssistInfo ai) {
        synchronized (d_clientsToAdd) {
            d_clientsToAdd.add(ai);
        }
    }
    
    public void removeClient(OccAgent agent) {
        synchronized (d_clientsToRemove) {
            d_clientsToRemove.add(agent);
        }
    }
    
    public void addAssistant(OccAgent agent) {
        synchronized (d_assistantsToAdd) {
            d_assistantsToAdd.add(agent);
        }
    }
    
    public void removeAssistant(OccAgent agent) {
        synchronized (d_assistantsToRemove) {
            d_assistantsToRemove.add(agent);
        }
    }
    
    public boolean isFinished() {
        return d_finished;
    }
    
    @SuppressWarnings("unchecked")
    public void update(KB kb) {
        // Each queue is sorted by agent id before it is applied, so insertion order in the linked
        // collections, and the order of goals handed to assistants, does not depend on the order
        // callers queued them.
        final Comparator<OccAgent> agentComp = (a1,a2) -> Integer.compare(a1.getId(), a2.getId());
        List<OccAgent> prevClients = new ArrayList<>(d_clientsToRemove.size());
        Collections.sort(d_clientsToRemove, agentComp);
        for (OccAgent client : d_clientsToRemove) {
            // Only agents that really were clients count as removed; removing a non-member has no
            // effect.
            if (clients.remove(client) != null) {
                prevClients.add(client);
            }
        }
        // Moves every agent whose isDone is true from the first collection into the second; used
        // on clients.keySet(), the iterator removal also drops the map entry.
        BiConsumer<Collection<OccAgent>, Collection<OccAgent>> rejectDead =
            (from, to) -> {
                for (Iterator<OccAgent> it=from.iterator(); it.hasNext();) {
                    final OccAgent agent = it.next();
                    if (agent.isDone()) {
                        it.remove();
                        to.add(agent);
                    }
                }
            };
        rejectDead.accept(clients.keySet(), prevClients);
        List<AssistInfo> newClients = new ArrayList<>(d_clientsToAdd.size());
        Collections.sort(d_clientsToAdd, (a1,a2) -> Integer.compare(a1.agent.getId(), a2.agent.getId()));
        for (AssistInfo client : d_clientsToAdd) {
            // If assertions are off and the agent was already a client, the entry is replaced but
            // not counted as new, so assistants are not given its goals again.
            final AssistInfo prev = clients.put(client.agent, client);
            assert prev == null : "Clients must be removed before being re-added to a team";
            if (prev == null) {
                newClients.add(client);
            }
        }
        Collections.sort(d_assistantsToRemove, agentComp);
        assistants.removeAll(d_assistantsToRemove);
        assistants.removeIf(a->a.isDone());
        
        Collections.sort(d_assistantsToAdd, agentComp);
        Set<OccAgent> newAssistants = new LinkedIdentityHashSet<>(d_assistantsToAdd.size());
        for (OccAgent assistant : d_assistantsToAdd) {
            // add returns false for a current member, so only agents not already assisting land in
            // newAssistants.
            if (assistants.add(assistant)) {
                newAssistants.add(assistant);
            }
        }
        // The assistants that were members before this update.
        Collection<OccAgent> prevAssistants = theUtil.filter(assistants, Filters.reject(newAssistants));
        
        // Only earlier assistants hold goals for the removed clients; new assistants get the
        // current clients, which already exclude them.
        if (!prevClients.isEmpty()) {
            for (OccAgent assistant : prevAssistants) {
                final IGoalInstance goal = assistant.getCurrentGoalInstance(kb);
                if (goal instanceof AssistOccupantsGoal.Instance) {
                    ((AssistOccupantsGoal.Instance)goal).removeGoals(prevClients);
                }
            }
        }
        
        BiConsumer<Collection<OccAgent>, Collection<AssistInfo>> addClientGoals = (a,c) -> {
            for (OccAgent assistant : a) {
                final IGoalInstance goal = assistant.getCurrentGoalInstance(kb);
                if (goal instanceof AssistOccupantsGoal.Instance) {
                    ((AssistOccupantsGoal.Instance)goal).addGoals(c);
                }
            }
        };
        // New assistants get goals for every current client, while earlier assistants get only the
        // clients added now, so no assistant is handed the same client twice in one update.
        addClientGoals.accept(newAssistants, clients.values());
        addClientGoals.accept(prevAssistants, newClients);
        
        d_clientsToRemove.clear();
        d_clientsToAdd.clear();
        d_assistantsToRemove.clear();
        d_assistantsToAdd.clear();
        
        d_finished = calcIsFinish(kb);
    }
    
    private boolean calcIsFinish(KB kb) {
        // Any client vehicle that still has room keeps the team unfinished, and the behaviors are
        // not scanned.
        if (clients.keySet().stream().anyMatch((agent -> agent instanceof VehicleAgent && !((VehicleAgent)agent).isFullyOccupied()))) {
            return false;
        }
        if (d_lastJoinOccurances == null) {
            d_lastJoinOccurances = new IdentityHashMap<>();
        }
        // Scans backwards for the latest WaitForAssistanceGoal whose team set contains this team.
        Function<List<IGoal>, Integer> calcLastOccurance = (goals) -> {
            for (int i=goals.size()-1; i>=0; i--) {
                final IGoal goal = goals.get(i);
                if (goal instanceof WaitForAssistanceGoal) {
                    WaitForAssistanceGoal waitGoal = (WaitForAssistanceGoal)goal;
                    if (waitGoal.teams.contains(AssistedEvacTeam.this)) {
                        return i;
                    }
                }
            }
            return -1;
        };
        // True when goal index ix is at or before that last occurrence. For example, with a match
        // at index 4, an agent on goal 2 still has to join (true), but one on goal 5 does not
        // (false).
        BiPredicate<List<IGoal>, Integer> hasMoreJoinGoals = (goals, ix) -> {
            int lastOcc=d_lastJoinOccurances.computeIfAbsent(goals, calcLastOccurance);
            if (lastOcc == -1) {
                return false;
            }
            return ix <= lastOcc;
        };
                     
        // Sources have not started their behaviors, so every goal list is checked from index 0.
        for (OccSource src : kb.getActiveOccSources()) {
            final Collection<BehaviorSim> possBeh = src.getBehaviors();
            for (BehaviorSim beh : possBeh) {
                if (hasMoreJoinGoals.test(beh.goals,0)) {
                    return false;
                }
            }
        }
        // Active agents are checked from their current goal index onward.
        for (OccAgent agent : kb.getActiveAgents()) {
            if (hasMoreJoinGoals.test(agent.getOcc().behavior.goals, agent.getGoalIx())) {
                return false;
            }
        }
        
        return true;
    }
    
    @Override
    public String toString() {
        return String.format("AssistedEvacTeam: %s",teamName);
    }
    
    public static class AssistInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public final VehicleAgent agent;
        public final AttachToAgentGoal attach;
        public final PassiveModeGoal passive;
        
        public AssistInfo(VehicleAgent agent, AttachToAgentGoal attach, PassiveModeGoal passive) {
            this.agent = agent;
            this.attach = attach;
            this.passive = passive;
        }
    }
    
    public static enum AssistedEvacuationRoleType {
        ASSISTING, NEEDS_ASSISTANCE, NONE
    }
}
