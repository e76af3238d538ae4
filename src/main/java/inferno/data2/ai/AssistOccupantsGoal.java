package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * 1) assistant needs to go through all the goals (to check all reservations);
 * 2) if someone needs assistance then assistant needs to check whether they need to assist them
 * 3) decision needs to be repeated when team members find new freespot
 * 4) if this is the last agent to be rescued (the only one reserved) consider it as an individual goal (the only problem are the distances)
 * 5) no need for fixedWaypoint - agent can figure out that all spots are reserved themself.
 */
public class AssistOccupantsGoal implements ISeekGoal, Serializable {
    private static final long serialVersionUID = 1L;

    public final AssistedEvacTeam team;


    public AssistOccupantsGoal(AssistedEvacTeam team) {
        this.team = team;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash are by team identity, so two goals for the same team are equal.
        return o == this || o instanceof AssistOccupantsGoal && ((AssistOccupantsGoal) o).team == team;
    }

    @Override
    public int hashCode() {
        return 0x6384fe ^ System.identityHashCode(team);
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this, kb, agent);
    }

    public static class Instance implements ISeekGoalInstance, Serializable {
        private static final long serialVersionUID = 1L;
        private final AssistOccupantsGoal d_goal;

        private static final PrintState PRINT_STATE = PrintState.NONE;
        private static final double CALC_STEP = 1;

        private AssistSingleOccupantGoal currentGoal;
        private PriorityQueue<AssistSingleOccupantGoal> goals;
        private KB kb;
        private OccAgent agent;
        private boolean isFinished = false;
        private boolean isWaiting = false;

        //TODO: it should be part of gameState
        private boolean needsNewSteering;
        // new goal;
        // do I have a spot? no => set goal to check agent reservation;
        // there are both reserved and fully reserved agents? yes => go to the closest agent
        // (in case there is more that one set of spots, e.g. both fully and partially reserved agents),
        // stay at currentGoal; otherwise go to the fully reserved agent (switch currentGoal to check)
        // in case of "check", set the reservation
        // in "check" - find out whether I have a spot at fully reserved agent (set specialNext)
        private boolean checkingReservation;
        private VehicleAgent goToAgent;

        private AssistSingleOccupantGoal newCurrentGoal; //I keep the new currentGoal if checkingReservation
        private Map<VehicleAgent, Double> distanceMap;

        //I can switch the goal only if I have any free spot left, sometimes I planned to switch but then later the spot is no longer free
        private AssistSingleOccupantGoal toReserveGoal;
        private VehicleAgent toCancelReservation;
        //I can attach before switching the goal, when I have free spot again
        private VehicleAgent toAttachToAgent;

        private boolean includesSingleAgentGoals = true;
        private ArrayList<AssistSingleOccupantGoal> teamGoals;
        private boolean teamIsFinished;

        private ISteeringBehavior waitGoalBehavior;
        private ANode d_waitingRoom;

        private ArrayList<AssistSingleOccupantGoal> myReservations;

        private boolean endCurrentGoal = false;
        private boolean turnPassive = false;
        private Pair<Point3d, ISteeringBehavior> idleSeek;

        private double nextCalcTime = Double.NEGATIVE_INFINITY;

        public Instance(AssistOccupantsGoal goal, KB kb, OccAgent agent) {
            d_goal = goal;
            this.kb = kb;
            this.agent = agent;
            distanceMap = new IdentityHashMap<>();
            teamGoals = new ArrayList<>();
            myReservations = new ArrayList<>();
            goals = new PriorityQueue<>();
            d_waitingRoom = agent.getOcc().curNode;
            d_goal.team.addAssistant(agent);
        }

        @Override
        public AssistOccupantsGoal getGoal() {
            return d_goal;
        }

        private void addGoal(AssistSingleOccupantGoal goal) {
            assert !goals.contains(goal);
            goals.add(goal);
        }

        private void addManyGoals(Collection<AssistSingleOccupantGoal> goalsToAdd) {
            assert !Util.containsAny(goals, goalsToAdd);
            goals.addAll(goalsToAdd);
        }

        private void addTeamGoal(AssistSingleOccupantGoal goal) {
            assert !teamGoals.contains(goal);
            teamGoals.add(goal);
        }

        private void addManyTeamGoals(Collection<AssistSingleOccupantGoal> goalsToAdd) {
            assert !Util.containsAny(teamGoals, goalsToAdd);
            teamGoals.addAll(goalsToAdd);
        }

        public void addGoals(Collection<AssistedEvacTeam.AssistInfo> infos) {
            if (infos.isEmpty()) return;
            for (AssistedEvacTeam.AssistInfo ainfo : infos) {
                addGoal(new AssistSingleOccupantGoal(d_goal.team, ainfo, agent, kb));
            }
            isFinished = false;
            isWaiting = false;
            teamIsFinished = false;
        }

        public void removeGoals(Collection<OccAgent> goalsAgents) {
            // Uses an identity set unless a Set was passed, so membership is by reference.
            Set<OccAgent> set = goalsAgents instanceof Set ? (Set<OccAgent>) goalsAgents : new IdentityHashSet<>(goalsAgents);
            Predicate<AssistSingleOccupantGoal> pred = g -> set.contains(g.getGoToAgent());
            goals.removeIf(pred);
            teamGoals.removeIf(pred);
            myReservations.removeIf(pred);
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            if (isWaiting()) {
                if (waitGoalBehavior == null) {
                    waitGoalBehavior = SteerUtil.newIdleSteer(kb, agent, () -> {
                        return new RoomGoal(Collections.singleton(d_waitingRoom)).begin(kb, agent).getIdleSeek(kb, agent);
                    }, () -> new ITpSource.ConstTpSource(agent.getLoc()));
                }
                return waitGoalBehavior;
            }
            if (currentGoal == null) {
                // The idle steering is rebuilt only when the agent has moved more than 1e-6 from
                // the cached position.
                if (idleSeek == null || !idleSeek.v1.epsilonEquals(agent.getPos(), 1e-6)) {
                    idleSeek = new Pair<>(agent.getPos(), SteerUtil.newIdleSteer(kb, agent, () -> {
                        return new PointGoal(agent.getLoc(), 1)
                                .begin(kb, agent).getIdleSeek(kb, agent);
                    }, () -> new ITpSource.ConstTpSource(agent.getLoc())));
                }
                return idleSeek.v2;
            } else {
                return currentGoal.getCurrentGoal().generateSteeringBehavior(kb, agent);
            }
        }

        @Override
        public boolean isReached(KB kb, OccAgent a) {
            return isFinished && teamIsFinished;
        }

        @Override
        public void end(KB kb, OccAgent a) {
            d_goal.team.removeAssistant(a);
            printState(() -> "Agent " + a.getOcc().name + " finished assisting occupants");
        }

        @Override
        public boolean isSeeking(KB kb, OccAgent a) {
            if (isWaiting()) return false;
            return ISeekGoalInstance.super.isSeeking(kb, a);
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent) {
            if (currentGoal == null)
                return isWaiting ? IProgressNote.PROGRESSING : IProgressNote.NOT_PROGRESSING;
            else if (currentGoal.state.equals(AssistSingleOccupantGoalState.PASSIVE_MODE))
                return IProgressNote.NOT_PROGRESSING;
            else
                return currentGoal.attachToAgentGoalInstance.getProgress(kb, agent);
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door) {
        }

        /**
         * Runs before update each step. Pending reservation changes decided in update are carried
         * out here: first cancel the old one, then request the new one, and the step ends there so
         * update can read the answer.
         */
        @Override
        public void preMove(KB kb, OccAgent agent, double stepTime) {
            distanceMap.clear();
            if (toReserveGoal != null) {
                if (toCancelReservation != null) {
                    cancelReservation(toCancelReservation);
                    toCancelReservation = null;
                }
                //toCancelReservation might have been reserved by any one
                //even though it is still me who has reservation, it might happen that other one wants to attach to it
                //first and call processVehicleSpaceCreated which is called before preMove, so at this point if I want
                //a spot all kinds of weird stuff might happen
                makeReservation(toReserveGoal);
                // Skips attaching and goal progress for this step; they resume once the
                // reservation answer has been handled.
                return;
            }
            //if there is anything to attach to, do it now, so I can predict the space correctly
            if (toAttachToAgent != null) {
                if (toAttachToAgent.attachAgent(agent, currentGoal.getAttachPoint())) {
                    printState(() -> "vehicle " + toAttachToAgent + " attached to agent " + agent.getOcc().name);
                }
                toAttachToAgent = null;
            }
            if (currentGoal != null) {
                currentGoal.getCurrentGoal().preMove(kb, agent, stepTime);
                //the logic is as follows:
                //first I end attachGoal and canActively cope with passive goal
                //then I cope with the new vehicle
                //then I can turn on the attachGoal again
                //it is the only place where it happen because if I have made reservation I don't want to (and can't)
                //send this agent to other agent that just got attached to some other agent
                if (currentGoal.state.equals(AssistSingleOccupantGoalState.ATTACH_TO_AGENT) &&
                        currentGoal.getCurrentGoal().isReached(kb, agent)) {
                    printState(() -> "agent " + agent.getOcc().name + " is attached to " +
                            currentGoal.getGoToAgent().getOcc().name + ", turn passive mode on");
                    endCurrentGoal = true;
                    turnPassive = true;
                }
                if (currentGoal.isReached(kb, agent)) {
                    endCurrentGoal = true;
                }
            } else {
                getNewCurrentGoal();
            }
        }

        private void printState(Supplier<String> state) {
            if (PRINT_STATE == PrintState.ALL ||
                    PRINT_STATE == PrintState.SELECTED && agent.isSelected()) {
                System.out.println(kb.getCurrentSimTime() + "\t" + state.get());
            }
        }

        //TODO: attach to agent should be available!
        //TODO: if logic in preMove tells me that I have a free spot, switch it to an attach goal
        @Override
        public void update(OccAgent agent) {
            // With nothing left to seek, this agent is finished if the team is, otherwise it
            // waits. It returns early only when no team goals remain, because team goals may still
            // need a reservation below.
            if (!isFinished && currentGoal == null && goals.isEmpty()) {
                if (d_goal.team.isFinished()) {
                    isFinished = true;
                } else {
                    isWaiting = true;
                }
                needsNewSteering = true;
                //End the goal only when all clients are either attached or (there is noone left and I have found their spot)
                if (teamGoals.isEmpty()) {
                    return;//everything is finished for this agent
                }
            }
            if (endCurrentGoal) {
                currentGoal.getCurrentGoal().end(kb, agent);
                endCurrentGoal = false;
                needsNewSteering = true;
                // Passive mode keeps the goal; attaching to goToAgent is queued for the next
                // preMove. Removal of the goal happens outside this class.
                if (turnPassive) {
                    currentGoal.state = AssistSingleOccupantGoalState.PASSIVE_MODE;
                    turnPassive = false;
                    //only switch to passive mode if changing the goal in preMove didn't turned the checkingReservation on
                    toAttachToAgent = goToAgent;
                    checkingReservation = false;
                    printState(() -> "Agent" + agent.getOcc().name + " turning passive");
                    //does not remove the goal - this is done in processVehicleSpaceDestroyed
                } else {
                    // A non-passive end means the client was handled, so the goal and client are
                    // dropped and the waiting room moves to the client's room.
                    goals.remove(currentGoal);
                    d_goal.team.removeClient(currentGoal.getGoToAgent());
                    setWaitingRoom(currentGoal.getGoToAgent().getOcc().curNode);
                    printState(() -> "Agent" + agent.getOcc().name + " turning active again after: " + currentGoal.getGoToAgent().getOcc().name);
                    currentGoal = null;
                }
            }
            updateGoals();
            if (!goals.isEmpty()) isFinished = false;


            // While finished, the team counts as finished only when every team goal's vehicle is
            // fully occupied. A client team goal whose vehicle lost a reservation becomes
            // toReserveGoal, and isFinished is cleared so the agent acts again.
            if (isFinished) {
                boolean teamIsFinished = true;
                for (AssistSingleOccupantGoal g : teamGoals) {
                    if (!g.getGoToAgent().isFullyOccupied())
                        teamIsFinished = false;
                    if (!shouldDetach(g) && !g.getGoToAgent().isFullyReserved()) {
                        isFinished = false;
                        toReserveGoal = g;
                    }
                }
                this.teamIsFinished = teamIsFinished;
                return;
            } else if (checkingReservation) {
                printState(() -> "Agent " + agent.getOcc().name + " checking reservation: " + goToAgent.getOcc().name);
                VehicleAgent.AttachmentTpSrc reservedSpot = goToAgent.getReservedSpot(agent);
                // Without a spot the state stays as is and a new steering target is requested.
                if (reservedSpot == null) {
                    needsNewSteering = true;//if I haven't managed to get the spot, still need a new target
                    printState(() -> "Agent " + agent.getOcc().name + " no free spot at: " + goToAgent.getOcc().name);
                    return;
                }
                // if goToAgent.isPartiallyReserved and there exists an agent which needs this agent, then either switch
                //to that agent or go to the fully reserved agent, whichever is closer;
                // if goToAgent.isFullyReserved then go to it (if I could make a reservation then it must need me
                if (goToAgent.isPartiallyReserved()) {
                    boolean assistRequested = false;
                    AssistSingleOccupantGoal bestNeedyAgent = findClosestPartiallyOccupiedGoal();
                    if (bestNeedyAgent == null) {
                        //There is no partially occupied agent, therefore this one is partially occupied
                        //try to pick up bestNeedyAgent and switch if this is optimal
                        bestNeedyAgent = findClosestSingleAgentGoal();
                        if (bestNeedyAgent != null) {
                            toReserveGoal = bestNeedyAgent;
                            toCancelReservation = goToAgent;
                            AssistSingleOccupantGoal singleAgentGoal = bestNeedyAgent;
                            printState(() -> "Agent " + agent.getOcc().name + " will switch to single agent goal: " + singleAgentGoal.getGoToAgent().getOcc().name);
                            return;
                        }
                        assistRequested = true;
                        printState(() -> "Agent " + agent.getOcc().name + " will assist a partially reserved agent: " + goToAgent.getOcc().name);
                    }
                    if (!assistRequested) {

                        AssistSingleOccupantGoal finalBestNeedyAgent = bestNeedyAgent;
                        printState(() -> "Agent " + agent.getOcc().name + " considering assisting: " + finalBestNeedyAgent.getGoToAgent().getOcc().name);

                        //check whether I will get the reservation when switching
                        int myMissingOccupants = goToAgent.getMissingAttachedAgentsCount();
                        int bestMissingOccupants = bestNeedyAgent.getGoToAgent().getMissingAttachedAgentsCount();
                        //!!! remember that if bestNeedyAgent is from the goals (not teamGoals) then this does not
                        //use requiredAttachedAgentsCount but attachedAgentsCount
                        if (bestMissingOccupants < myMissingOccupants ||
                                bestMissingOccupants == myMissingOccupants &&
                                        bestNeedyAgent.getGoToAgent().getAttachedAgentsCount() > goToAgent.getAttachedAgentsCount()) {
                            //fewer missing occupants there, or as many but more already attached: switch to that agent
                            toReserveGoal = bestNeedyAgent;
                            toCancelReservation = goToAgent;
                            printState(() -> "Agent " + agent.getOcc().name + " will switch to " + finalBestNeedyAgent.getGoToAgent().getOcc().name);
                            return;
                        } else {
                            //for being the best I mean having approximately the same prerequisites (missing occupants)
                            //but closer to particular spot
                            //TODO: a better distance metric should reflect how far is an agent since it is likely that
                            //TODO: a mix of both partially reserved agents nearby are needy and choose to be attached to you
                            //TODO: if I find myself being in a wheel chair
                            double myDist = Double.MAX_VALUE;
                            //THIS IS NOT GOOD EITHER!!
                            //THE DISTANCE SHOULD BE CALCULATED TO THE ATTACHMENT POINTS
                            //BECAUSE SOME OF THEM MIGHT BE FURTHER AWAY THAN OTHERS (ALTHOUGH MOST OF THEM ARE SIMILARLY
                            //DISTANT, FAVOURING TWO AGENTS THAT ARE TIGHTLY CLOSE)
                            //THIS SHOULD BE FORMULATED AS AN OPTIMISATION PROBLEM
                            for (OccAgent reservedBy : goToAgent.getReservedSpots()) {
                                Instance seek = (Instance) AiUtil.getCurrentSeek(reservedBy);
                                double distanceTo = seek.getDistanceTo(bestNeedyAgent.getGoToAgent());
                                if (distanceTo < myDist) {
                                    myDist = distanceTo;
                                }
                            }
                            double bestDist = Double.MAX_VALUE;
                            for (OccAgent reservedBy : bestNeedyAgent.getGoToAgent().getReservedSpots()) {
                                Instance seek = (Instance) AiUtil.getCurrentSeek(reservedBy);
                                double distanceTo = seek.getDistanceTo(goToAgent);
                                if (distanceTo < bestDist) {
                                    bestDist = distanceTo;
                                }
                            }
                            double finalMyDist = myDist;
                            double finalBestDist = bestDist;
                            printState(() -> "Agent " + agent.getOcc().name + " my dist: " + finalMyDist + " their dist: " + finalBestDist);

                            if (myDist > bestDist) {
                                //the guy I'm availing assistance to is indeed nearer, so I should hang out
                                printState(() -> "Agent " + agent.getOcc().name + " will wait at " + goToAgent.getOcc().name);
                            } else if (myDist < bestDist || myDist == bestDist && bestNeedyAgent.getGoToAgent().getPriority(kb) > goToAgent.getPriority(kb)) {
                                //switch the goal
                                toReserveGoal = bestNeedyAgent;
                                toCancelReservation = goToAgent;

                                printState(() -> "Agent " + agent.getOcc().name + " will switch to " + finalBestNeedyAgent.getGoToAgent().getOcc().name);
                            }
                            //if the distance is equal I stay at the same agent, this might happen only if in this case this is a check action
                            //then assigning spot to this resevation, but if there was any vehicle created in between
                            //then if someone can attach to this vehicle, they will do it; since I'm partially reserved I don't want to switch here!
                        }
                    }
                }
                // When no switch was planned, the reservation is accepted. checkingReservation
                // stays on for partially reserved vehicles so the choice is revisited on later
                // steps.
                if (toReserveGoal == null) {//not a partially occupied agent and all of them are partially occupied
                    needsNewSteering = true;
                    currentGoal = newCurrentGoal;//I keep the new currentGoal when I ask for reservation
                    isWaiting = false;
                    goals.remove(currentGoal);
                    printState(() -> "Agent " + agent.getOcc().name + " assisting: " + currentGoal.getGoToAgent().getOcc().name + " at spot: " + reservedSpot.getTriPoint());
                    checkingReservation = currentGoal.getGoToAgent().isPartiallyReserved();
                } else if (currentGoal != null) {//during the check I have identified an agent that needs me more
                    currentGoal.reset();
                    //Remove the goal corresponding to the current one and add one
                    assert !teamGoals.contains(currentGoal);
                    addGoal(currentGoal);
                }
            }
        }

        /**
         * Polls the queue in order until the first goal, other than the one being checked, whose
         * vehicle is partially reserved. Every polled goal, including the match, is put back, so
         * the queue keeps the same contents. Returns null if none matches.
         */
        private AssistSingleOccupantGoal findClosestPartiallyOccupiedGoal() {
            AssistSingleOccupantGoal bestNeedyAgent = null;
            ArrayList<AssistSingleOccupantGoal> qcopy = new ArrayList<>();
            while (!goals.isEmpty()) {
                AssistSingleOccupantGoal g = goals.poll();
                VehicleAgent a = g.getGoToAgent();
                if (!a.equals(goToAgent) && a.isPartiallyReserved()) {
                    bestNeedyAgent = g;
                    qcopy.add(g);
                    break;
                }
                qcopy.add(g);
            }
            addManyGoals(qcopy);
            return bestNeedyAgent;
        }

        /**
         * Same scan as findClosestPartiallyOccupiedGoal, but looks for a vehicle missing exactly
         * one reservation. The includesSingleAgentGoals flag set in updateGoals lets it skip the
         * scan when no goal has a required count of one.
         */
        private AssistSingleOccupantGoal findClosestSingleAgentGoal() {
            //if there are any in the list, the result is always from the list
            if (!includesSingleAgentGoals)
                return null;//I know that it is not on the list
            AssistSingleOccupantGoal singleAgentGoal = null;
            ArrayList<AssistSingleOccupantGoal> qcopy = new ArrayList<>();
            while (!goals.isEmpty()) {
                AssistSingleOccupantGoal g = goals.poll();
                VehicleAgent a = g.getGoToAgent();
                if (!a.equals(goToAgent) && a.getMissingReservationCount() == 1) {
                    singleAgentGoal = g;
                    qcopy.add(g);
                    break;
                }
                qcopy.add(g);
            }
            addManyGoals(qcopy);
            return singleAgentGoal;
        }

        private boolean isTeamGoal(AssistSingleOccupantGoal g) {
            return g.getGoToAgent().isFullyReserved() || shouldDetach(g);
        }

        /**
         * Moves goals between the two lists. A goal whose vehicle is fully reserved, or that
         * should detach, leaves goals and joins teamGoals only if its vehicle is still a client of
         * the team; otherwise it is dropped. A team goal that no longer qualifies moves back to
         * goals. Added goals are collected first and appended after the loop so the iterator is
         * not disturbed.
         */
        private void updateGoals() {
            boolean hasSingleAgentGoal = false;
            List<AssistSingleOccupantGoal> toTeamGoal = new ArrayList<>();
            for (Iterator<AssistSingleOccupantGoal> iterator = goals.iterator(); iterator.hasNext(); ) {
                AssistSingleOccupantGoal g = iterator.next();
                if (isTeamGoal(g)) {
                    iterator.remove();
                    if (isClient(g)) {
                        toTeamGoal.add(g);
                    }
                } else if (g.getGoToAgent().getRequiredAttachedAgentsCount() == 1) {
                    // Tracks whether any open goal needs exactly one attached agent, for
                    // findClosestSingleAgentGoal.
                    hasSingleAgentGoal = true;
                }
            }
            includesSingleAgentGoals = hasSingleAgentGoal;
            for (Iterator<AssistSingleOccupantGoal> iterator = teamGoals.iterator(); iterator.hasNext(); ) {
                AssistSingleOccupantGoal g = iterator.next();
                if (!isTeamGoal(g)) {
                    iterator.remove();
                    addGoal(g);
                }
            }
            addManyTeamGoals(toTeamGoal);
        }

        private boolean shouldDetach(AssistSingleOccupantGoal g) {
            return shouldDetach(g.getGoToAgent());
        }

        public boolean shouldDetach(VehicleAgent a) {
            return !isClient(a) || a.shouldDetach();
        }

        private boolean isClient(VehicleAgent g) {
            return d_goal.team.clients.containsKey(g);
        }

        private boolean isClient(AssistSingleOccupantGoal g) {
            return isClient(g.getGoToAgent());
        }


        /**
         * Takes the head of the freshly ordered queue; the reservation answer is processed in a
         * later update.
         */
        private void getNewCurrentGoal() {
            if (goals.isEmpty()) return;
            calcDistances();
            AssistSingleOccupantGoal newCurrentGoal = goals.peek();
            makeReservation(newCurrentGoal);
        }

        /**
         * The goal is recorded in myReservations so processLost can cancel it. The actual switch
         * to currentGoal waits until the spot is confirmed in update.
         */
        private void makeReservation(AssistSingleOccupantGoal newCurrentGoal) {
            goToAgent = newCurrentGoal.ainfo.agent;
            printState(() -> "Agent " + agent.getOcc().name + " reserving spot: " + goToAgent.getOcc().name);
            //query reservation and decide what to do next in the next update call after processVehicleSpaceCreated is called
            goToAgent.requestReservation(agent, getDistanceTo(goToAgent));
            if (!myReservations.contains(newCurrentGoal)) myReservations.add(newCurrentGoal);
            checkingReservation = true;
            toReserveGoal = null;
            this.newCurrentGoal = newCurrentGoal;
        }

        private void cancelReservation(VehicleAgent goToAgent) {
            if (goToAgent.cancelReservation(agent)) {
                printState(() -> "Agent " + agent.getOcc().name + " canceling reservation with " + goToAgent.getOcc().name);
            }
        }

        /**
         * Recomputes at most once per CALC_STEP of simulated time, e.g. calls at t=3.0 and t=3.4
         * with CALC_STEP 1 recompute only at 3.0, the next at 4.0 or later. The queue is rebuilt
         * rather than updated in place because a PriorityQueue does not reorder elements whose key
         * changed.
         */
        private void calcDistances() {
            if (kb.getCurrentSimTime() < nextCalcTime) return;
            nextCalcTime = kb.getCurrentSimTime() + CALC_STEP;
            PriorityQueue<AssistSingleOccupantGoal> qcopy = new PriorityQueue<>();
            // Iterates over a copy so goals can be reassigned afterwards without touching the
            // queue being read.
            for (AssistSingleOccupantGoal goal : new ArrayList<>(goals)) {
                goal.distance = getDistanceTo(goal.getGoToAgent());
                qcopy.add(goal);
            }
            goals = qcopy;

        }

        @Override
        public boolean contains(KB kb, OccAgent agent, TriPoint tp) {
            if (currentGoal == null)
                return false;
            return currentGoal.contains(kb, agent, tp);
        }

        @Override
        public Collection<ANode> getDestinationRooms() {
            return Collections.emptyList();
        }

        @Override
        public TriPoint getSeekPoint(KB kb, OccAgent agent) {
            if (currentGoal == null)
                return agent.getLoc();
            return currentGoal.getSeekPoint(kb, agent);
        }

        @Override
        public ISeekCalc getIdleSeek(KB kb, OccAgent agent) {
            if (currentGoal == null)
                return AiUtil.getDefaultCurrGoal(agent).getIdleSeek(kb, agent);
            return currentGoal.getIdleSeek(kb, agent);
        }

        @Override
        public boolean isUrgent(KB kb, OccAgent agent) {
            return false;
        }

        @Override
        public boolean needsNewSteeringBehavior(KB kb, OccAgent agent) {
            if (needsNewSteering) {//new steering behavior has been set once by update, so I can reset it
                needsNewSteering = false;
                return true;
            }
            if (currentGoal == null) {
                return false;
            }
            return currentGoal.getCurrentGoal().needsNewSteeringBehavior(kb, agent);
        }

        @Override
        public String toString() {
            if (currentGoal != null) {
                return currentGoal.toString();
            } else {
                return "Assist occupants: no current goal";
            }
        }

        /**
         * Results are cached per vehicle in distanceMap, which preMove clears each step, so a
         * distance is path-planned at most once per step. An unreachable vehicle gets positive
         * infinity, which sorts it after every reachable one.
         */
        public Double getDistanceTo(VehicleAgent a) {
            return distanceMap.computeIfAbsent(a, x -> {
                TriPoint seekTp = new TriPoint(a.getOcc().tri, a.getOcc().loc);
                Shortest seek = new Shortest(new PathGen.PointGoal(new ITpSource.ConstTpSource(seekTp)));
                // getPath is called a second time below for the length, so the path is generated
                // twice when it exists.
                if (seek.getPath(kb, agent, true) == null) {
                    return Double.POSITIVE_INFINITY;
                }
                return seek.getPath(kb, agent, true).length(false);
            });
        }

        /**
         * Also waiting while this agent is done but team vehicles are not all fully occupied.
         */
        public boolean isWaiting() {
            return isWaiting || isFinished && !teamIsFinished;
        }

        private void reAddGoal(AssistSingleOccupantGoal g) {
            if (!goals.contains(g)) {
                teamGoals.remove(g);
                addGoal(g);
            } else {
                assert !teamGoals.contains(g);
            }
        }

        /**
         * Cancels every reservation made and returns those goals to the queue, then waits in the
         * current room.
         */
        @Override
        public void processLost() {
            myReservations.forEach(g -> {
                cancelReservation(g.getGoToAgent());
                reAddGoal(g);
            });
            currentGoal = null;
            setWaitingRoom(agent.getOcc().curNode);
        }

        private void setWaitingRoom(ANode newWaitingRoom) {
            d_waitingRoom = newWaitingRoom != null ? newWaitingRoom : agent.getOcc().curNode;
            waitGoalBehavior = null;
        }

        public VehicleAgent getCurrentClient() {
            return currentGoal == null ? null : currentGoal.getGoToAgent();
        }

        private enum PrintState {
            ALL, NONE, SELECTED
        }

        public static enum AssistSingleOccupantGoalState {
            ATTACH_TO_AGENT, PASSIVE_MODE
        }

        public static class AssistSingleOccupantGoal implements Serializable, Comparable<AssistSingleOccupantGoal> {
            public final AssistedEvacTeam team;
            public final AssistedEvacTeam.AssistInfo ainfo;
            private final int priority;
            private final KB kb;
            private final OccAgent agent;
            public double distance;
            private AttachToAgentGoal.AttachToAgentGoalInstance attachToAgentGoalInstance;
            private PassiveModeGoal.PassiveModeGoalInstance passiveModeGoalInstance;
            private AssistSingleOccupantGoalState state;
            private boolean isReachedByAny;

            public AssistSingleOccupantGoal(AssistedEvacTeam team, AssistedEvacTeam.AssistInfo ainfo, OccAgent a, KB kb) {
                this.team = team;
                this.ainfo = ainfo;
                this.kb = kb;
                this.agent = a;
                // Clients missing from clientOrder get Integer.MAX_VALUE and sort last among
                // priorities.
                priority = team.clientOrder.getOrDefault(ainfo.agent.getId(), Integer.MAX_VALUE);
                reset();
            }

            /**
             * Returns to the attach state and drops the lazily created sub-goal instances so they
             * are rebuilt on next use.
             */
            public void reset() {
                distance = 0;
                attachToAgentGoalInstance = null;
                passiveModeGoalInstance = null;
                isReachedByAny = false;
                state = AssistSingleOccupantGoalState.ATTACH_TO_AGENT;
            }

            public VehicleAgent getGoToAgent() {
                return ainfo.agent;
            }

            public ITpSource getAttachPoint() {
                initAttachToAgentGoalInstance();
                return ((PointGoal) attachToAgentGoalInstance.getGoToSpotGoalInstance().getGoal()).ptSrc;
            }

            public ISeekCalc getIdleSeek(KB kb, OccAgent agent) {
                switch (state) {
                    case ATTACH_TO_AGENT:
                        initAttachToAgentGoalInstance();
                        return attachToAgentGoalInstance.getIdleSeek(kb, agent);
                    case PASSIVE_MODE:

                        return null;
                    default:
                        assert false;
                        return null;
                }
            }

            /**
             * The attach state never counts as reached; only passive mode can end the goal through
             * this check.
             */
            public boolean isReached(KB kb, OccAgent agent) {
                switch (state) {
                    case ATTACH_TO_AGENT:
                        return false;
                    case PASSIVE_MODE:
                        initPassiveModeGoalInstance();
                        boolean reached = passiveModeGoalInstance.isReached(kb, agent);
                        if (reached)
                            isReachedByAny = true;
                        return reached;
                    default:
                        assert false;
                        return false;
                }
            }

            public TriPoint getSeekPoint(KB kb, OccAgent agent) {
                switch (state) {
                    case ATTACH_TO_AGENT:
                        initAttachToAgentGoalInstance();
                        return attachToAgentGoalInstance.getSeekPoint(kb, agent);
                    case PASSIVE_MODE:
                        return agent.getLoc();
                    default:
                        assert false;
                        return agent.getLoc();
                }
            }

            public boolean contains(KB kb, OccAgent agent, TriPoint loc) {
                switch (state) {
                    case ATTACH_TO_AGENT:
                        initAttachToAgentGoalInstance();
                        return attachToAgentGoalInstance.contains(kb, agent, loc);
                    case PASSIVE_MODE:
                        return false;
                    default:
                        assert false;
                        return false;
                }
            }

            public IGoalInstance getCurrentGoal() {
                switch (state) {
                    case ATTACH_TO_AGENT:
                        initAttachToAgentGoalInstance();
                        return attachToAgentGoalInstance;
                    case PASSIVE_MODE:
                        initPassiveModeGoalInstance();
                        return passiveModeGoalInstance;
                    default:
                        assert false;
                        return null;
                }
            }

            @Override
            public int compareTo(AssistSingleOccupantGoal g2) {
                int compare = 0;
                //always compare attached occupants number
                if ((compare = compareByAttachedOccs(g2)) != 0) return compare;
                // Without a client order, ties in attached count fall back to distance alone.
                if (this.team.clientOrder.isEmpty())
                    return compareByDistance(g2);
                else
                    return orderByInputPreference(g2);
            }

            private int compareByAttachedOccs(AssistSingleOccupantGoal g2) {
                //we want to first deal with agents that have as many attached occs as possible
                //if they have the same attached occs, we check other metrics
                return g2.ainfo.agent.getAttachedAgentsCount() - ainfo.agent.getAttachedAgentsCount();
            }

            private int orderByInputPreference(AssistSingleOccupantGoal g2) {
                //first compare by priority
                int compare = Integer.compare(priority, g2.priority);
                //if they have the same priority, compare by distance
                if (compare == 0)
                    return compareByDistance(g2);
                return compare;
            }

            private int compareByDistance(AssistSingleOccupantGoal g2) {
                return Double.compare(distance, g2.distance);
            }

            @Override
            public String toString() {
                return agent.getOcc().name + "->" + getGoToAgent().getOcc().name;
            }

            private void initAttachToAgentGoalInstance() {
                if (attachToAgentGoalInstance != null) return;
                attachToAgentGoalInstance = (AttachToAgentGoal.AttachToAgentGoalInstance) ainfo.attach.begin(kb, agent);
            }

            private void initPassiveModeGoalInstance() {
                if (passiveModeGoalInstance != null) return;
                passiveModeGoalInstance = (PassiveModeGoal.PassiveModeGoalInstance) ainfo.passive.begin(kb, agent);
            }
        }
    }

}
