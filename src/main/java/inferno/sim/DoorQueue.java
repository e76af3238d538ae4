package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.OccPriority;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * Holds agents waiting at one door node in two directional queues, each ordered by arrival time,
 * then priority, then id, and releases them one formation at a time, limited by the door flowrate.
 */
public class DoorQueue implements Serializable
{
    static final long serialVersionUID = 1L;

    private Param d_params;
    private double d_effWidth;
    private IDoorFlowrate d_flowrate;
    private ANode d_node;
    private ANode d_r1;
    private ANode d_r2;
    private final NavigableSet<EnqueuedOcc> d_queue1;
    private final NavigableSet<EnqueuedOcc> d_queue2;
    private final UsageHistory d_r1Usage;
    private final UsageHistory d_r2Usage;
    private int d_autonumCounter;
    private double d_tPrevRelease;
    private DoorDir d_prevDir;

    /**
     * Stands in for an infinite flowrate when an occupancy limit on an adjacent room means agents
     * have to queue anyway.
     */
    private static final IDoorFlowrate s_largeFlowrate = new IDoorFlowrate.Fixed(Double.MAX_VALUE);

    public DoorQueue(Param param, ANode n, ANode r1, ANode r2,
                     IDoorFlowrate flowrate, double effWidth)
    {
        // Only a Fixed flowrate or null is accepted; null means the KB default flowrate applies.
        assert (flowrate == null || flowrate instanceof IDoorFlowrate.Fixed);

        d_params = param;
        d_flowrate = flowrate;
        d_node = n;
        d_r1 = r1;
        d_r2 = r2;
        d_effWidth = effWidth;
        d_autonumCounter = 0;
        // Negative infinity lets the first release happen at any time, because any finite release
        // interval added to it stays below the current time.
        d_tPrevRelease = Double.NEGATIVE_INFINITY;
        d_prevDir = null;

        d_queue1 = new TreeSet<>(EnqueuedOccComparer.INSTANCE);
        d_queue2 = new TreeSet<>(EnqueuedOccComparer.INSTANCE);
        d_r1Usage = new UsageHistory();
        d_r2Usage = new UsageHistory();
    }

    /**
     * Gets the effective width used for any calculations.
     */
    public double getEffWidth()
    {
        return d_effWidth;
    }

    /**
     * Use getFinalFlowrate(KB) for the flowrate that respects the default flowrate.
     * @return the specific flowrate on this door, or null if the default flowrate will be used.
     */
    public IDoorFlowrate getFlowrate()
    {
        return (d_flowrate);
    }

    /**
     * Gets the current flowrate in effect (using default flowrate if not specified).
     * If flowrate is Infinite but there is an occ limit on at least one of the rooms,
     * this method will return a very large flowrate - otherwise that originally
     * specified or calculated.
     * @return flowrate
     */
    public IDoorFlowrate getFinalFlowrate(KB kb)
    {
        IDoorFlowrate flowrate = d_flowrate == null
                ? kb.getDefaultFlowrate() : d_flowrate;

        // An infinite flowrate would make the door non-queueable, so it is swapped for a huge
        // finite rate whenever either room limits occupancy; agents then queue and the
        // room-capacity check runs.
        if(!flowrate.isFinite(kb)
                && ((d_r1 != null && d_r1.hasOccLimit())
                    || (d_r2 != null && d_r2.hasOccLimit())))
        {
            flowrate = s_largeFlowrate;
        }

        return (flowrate);
    }

    /**
     * Gets the maximum flowrate through the door in the given direction.
     */
    public double getMaxFlowrate(KB kb, DoorDir dir)
    {
        return (getFinalFlowrate(kb).getMaxFlowrate(kb, this, dir));
    }

    public double getNominalFlowrate(KB kb, DoorDir dir)
    {
        double flowrate = getMaxFlowrate(kb, dir);
        // Caps the rate at 1.32 per metre of effective width; a 2 m door gives at most 2.64,
        // whatever the maximum flowrate is.
        return (Math.min(d_effWidth * IDoorFlowrate.SFPE_MAX_SPECIFIC_FLOW, flowrate));
    }

    public boolean isQueueable(KB kb, DoorDir dir)
    {
        return (getFinalFlowrate(kb).isFinite(kb));
    }

    public ANode getR1()
    {
        return d_r1;
    }

    public ANode getR2()
    {
        return d_r2;
    }

    /**
     * Gets the time duration for which the door should be 'locked' post-releasing an occ.
     */
    private double getReleaseDT(KB kb, DoorDir dir, OccAgent occ)
    {
        double formationSize = occ.getFormationSize();
        double flowrate = getFinalFlowrate(kb).getMaxFlowrate(kb, this, dir);
        // The door stays busy for formation size divided by flowrate. A formation of 3 at 1.5 per
        // second takes 2 s. A zero flowrate gives 0 instead of dividing by zero.
        return (flowrate == 0) ? 0 : (formationSize * 1/flowrate);
    }

    public boolean isExitDoor()
    {
        return (d_r1 == null || d_r2 == null);
    }

    @Override
    public String toString()
    {
        StringBuffer str = new StringBuffer("Door Queue[");
        str.append("name=" + d_node.name);
        str.append(", size=" + size());
        str.append("]");
        return (str.toString());
    }

    public ANode getNode()
    {
        return d_node;
    }

    public int size()
    {
        return d_queue1.size() + d_queue2.size();
    }

    public ANode dest(DoorDir dir)
    {
        // POSITIVE travels from r2 into r1, and NEGATIVE from r1 into r2; src() and getQueue() use
        // the same mapping.
        switch(dir)
        {
        case POSITIVE:
            return (d_r1);
        case NEGATIVE:
            return (d_r2);
        default:
            assert(false);
        }

        return (null);
    }

    public ANode src(DoorDir dir)
    {
        switch(dir)
        {
        case POSITIVE:
            return (d_r2);
        case NEGATIVE:
            return (d_r1);
        default:
            assert(false);
        }

        return (null);
    }

    public DoorDir getDir(ANode destNode)
    {
        // Any node other than r1, including null, counts as NEGATIVE.
        return (destNode == d_r1 ? DoorDir.POSITIVE : DoorDir.NEGATIVE);
    }

    private NavigableSet<EnqueuedOcc> getQueue(DoorDir dir)
    {
        switch (dir)
        {
        case POSITIVE:
            return d_queue1;
        case NEGATIVE:
            return d_queue2;
        default:
            assert false;
        }

        return (null);
    }

    /**
     * Starts with zero.
     */
    public UsageHistory getUsage(DoorDir dir)
    {
        switch(dir)
        {
        case POSITIVE:
            return d_r1Usage;
        case NEGATIVE:
            return d_r2Usage;
        default:
            assert(false);
        }

        return (null);
    }

    /**
     * Use when agent doesn't need to queue. Does not check for busyness.
     * Calls passThrough on the door node then moves agent to the destination node,
     * and registers usage (if countUsage is set).
     */
    public void passThrough(KB kb, double t, OccAgent occ,
                            DoorDir dir, boolean countUsage)
    {
        d_node.passThrough(kb, occ, this, t);

        ANode dest = dest(dir);

        // also inform the source room that the members of the occ's formation will exit it.
        if(occ.getOcc().formationLeader != null)
        {
            ANode src = src(dir);
            // Members of a formation leave together, so the source room is told about every
            // member, not only the agent passed through.
            occ.getOcc().formationLeader.getFormation().forEach(member -> src.willExit(member));
        }

        occ.moveToNode(kb, this, dest, t);

        if(countUsage)
            getUsage(dir).increment();
    }

    /**
     * Enqueues a given Occ with given properties
     *
     * @param occ
     * @param t
     * @param dir
     */
    public synchronized Object enter(KB kb, OccAgent occ, double t, DoorDir dir)
    {
        VehicleAgent leader = occ.getOcc().formationLeader;
        if(leader != null)
        {
            // Every member of the formation is marked waiting, even though only this agent is
            // added to the queue.
            leader.getFormation().forEach(member -> member.getOcc().waiting = true);
        }

        getQueue(dir).add(new EnqueuedOcc(occ, t, dir));
        occ.enterQueue(this, dir, kb.getCurrentSimTime());

        return (occ);
    }

    public synchronized void reEnter(KB kb, OccAgent occ, double currentSimTime, DoorDir dir)
    {
        // re-enter the door node, then the queue
        getNode().enter(kb, occ, this, currentSimTime);
        enter(kb, occ, currentSimTime, dir);
    }

    /**
     * Sends elements of the given queue back to the side they came from: all of them if
     * forced or permitBusy, otherwise those for which the door is closed.
     */
    private void exitToPrev(KB kb, double t, NavigableSet<EnqueuedOcc> queue,
                            boolean permitBusy, boolean forceIncomplete)
    {
        if(queue.isEmpty())
            return;

        // Iterates over a copy because exit() removes entries from the live queue.
        ArrayList<EnqueuedOcc> exiters = new ArrayList<>(queue);
        for(EnqueuedOcc eocc : exiters)
                if(forceIncomplete || (permitBusy || d_node.isClosed(kb, eocc.occ)))
                    exit(kb, eocc, eocc.dir.opposite(), t);
    }

    /**
     * Determines if one enqueued occ EARLIER than another or is uniquely next.
     */
    private boolean isNext(EnqueuedOcc occ, EnqueuedOcc other)
    {
        assert(occ != null || other != null);

        if(occ == null)
            return (false);
        else if(other == null)
            return (true);

        // if it's opposite to the previous direction of travel then it takes
        // precedence over the other direction.
        // otherwise, just get the one that arrived first.
        if(d_prevDir != null)
            return (occ.dir != d_prevDir);
        else
            return (EnqueuedOccComparer.INSTANCE.compare(occ, other) < 0);
    }

    /**
     * Takes enqueued element in queue furthest along and (subject to room/door limits) moves it
     * to next node.
     * @return Whether the door is done for this step: the queue is empty, or nothing more can be
     *         released before the step ends. KB.updateDoors calls again only on false.
     */
    public boolean updateQueue(KB kb, double dt)
    {
        // exit if there's nothing in the queue
        if(d_queue1.isEmpty() && d_queue2.isEmpty())
            return (true);

        // first, send back any queued agents that cannot pass the door.
        final double currentSimTime = kb.getCurrentSimTime();
        final double currentSimTimeMax = currentSimTime + dt;

        // permitBusy is the physical-closed flag, so a physically closed door sends back every
        // queued agent in both directions.
        exitToPrev(kb, currentSimTimeMax, d_queue1, d_node.isPhysicallyClosed(), false);
        exitToPrev(kb, currentSimTimeMax, d_queue2, d_node.isPhysicallyClosed(), false);

        // if open, try to release the head of the queue.
        if(!d_node.isPhysicallyClosed() && (!d_queue1.isEmpty() || !d_queue2.isEmpty()))
        {
            EnqueuedOcc occ1st = d_queue1.isEmpty() ? null : d_queue1.first();
            EnqueuedOcc occ2nd = d_queue2.isEmpty() ? null : d_queue2.first();

            // order the two occs s.t. the next one is first
            if(!isNext(occ1st, occ2nd))
            {
                EnqueuedOcc temp = occ1st;
                occ1st = occ2nd;
                occ2nd = temp;
            }

            assert(occ1st != null);

            // establish earliest possible release time
            double releaseDT = occ1st == null || occ2nd == null ?
                    getReleaseDT(kb, occ1st.dir, occ1st.occ) :
                    Math.max(getReleaseDT(kb, occ1st.dir, occ1st.occ),
                            getReleaseDT(kb, occ2nd.dir, occ2nd.occ));

            // formation exception...
            if(occ1st.occ.getOcc().formationLeader != null)
            {
                // A formation with a free pass, or one partly inside the destination already, goes
                // through with no delay so it is not split by the flowrate.
                if(occ1st.occ.getOcc().formationLeader.isFreePassDoor(this)
                        || occ1st.occ.getOcc().formationLeader.isPartiallyInNodeFormation(
                                dest(occ1st.dir)))
                    releaseDT = 0;
            }

            // if the release time is too soon, return and come back later.
            double releaseT = d_tPrevRelease + releaseDT;
            // Returning true here means nothing was released this step; it does not mean the
            // queues are empty.
            if(releaseT > currentSimTimeMax)
                return (true);

            // otherwise, release the head-of-queue(s).
            ANode dest = dest(occ1st.dir);
            ANode src = src(occ1st.dir);

            // if the destination is full, send the head back, or swap it with the head of the
            // opposite queue once twice the release time has passed.
            if(dest == null || dest == src || dest.hasRoomFor(occ1st.occ))
                d_tPrevRelease = exit(kb, occ1st, occ1st.dir, releaseT);
            else if(occ2nd == null)
            {
                // With nobody waiting the other way, a blocked head would stall forever, so the
                // whole queue in that direction is sent back.
                exitToPrev(kb, currentSimTimeMax, getQueue(occ1st.dir), false, true);
                return (true);
            }
            else if((releaseT = d_tPrevRelease + 2 * releaseDT) < currentSimTimeMax)
            {
                double t = exit(kb, occ1st, occ1st.dir, releaseT);
                d_tPrevRelease = Math.max(t, exit(kb, occ2nd, occ2nd.dir, releaseT));
            }
            else
                return (true);

            return (d_queue1.isEmpty() && d_queue2.isEmpty());
        }

        // nothing was queued, so reset previous direction.
        d_prevDir = null;
        return (true);
    }

    /**
     * Exits the queue element given.
     */
    private double exit(KB kb, EnqueuedOcc occ, DoorDir dir, double t)
    {
        // The queue and usage come from the direction the agent was enqueued in, but the
        // destination comes from dir; these differ when the agent is sent back.
        NavigableSet<EnqueuedOcc> queue = getQueue(occ.dir);
        DoorDir usageDir = occ.dir;
        OccAgent occAgent = occ.occ;
        VehicleAgent leader = occAgent.getOcc().formationLeader;

        // release the agent FROM the queue
        List<OccAgent> formation;
        if(leader != null)
            formation = leader.getFormation();
        else
        {
            // single-member formation
            formation = new ArrayList<>(1);
            formation.add(occAgent);
        }

        // remove from queue
        queue.removeIf(queued -> formation.contains(queued.occ));

        // notify source room that everyone will exit, if they haven't already (considers formations)
        // this needs to be done even if dest is full.
        ANode src = src(usageDir);
        ANode dest = dest(dir);

        if(dest != null)
        {
            assert(src != null);

            // notify of source exit and dest entry for prediction purposes
            formation.forEach(member ->
            {
                if(!member.getOcc().curNode.equals(src))
                    src.willExit(member);

                if(!member.getOcc().curNode.equals(dest))
                    dest.willEnter(member);
            });
        }

        // increment usage history IF exit-through is in same direction as was enqueued
        if(usageDir == dir)
        {
            // Usage goes up once per formation member.
            formation.forEach(member -> getUsage(usageDir).increment());
            d_prevDir = usageDir;
        }

        // notify occs that they are no longer waiting.
        formation.forEach(member -> member.getOcc().waiting = false);

        // release no earlier than the time at which the occ was enqueued.
        t = Math.max(occ.t, t);
        occAgent.exitQueue(kb, this, dest, t);

        return (t);
    }

    private static class EnqueuedOcc implements Serializable
    {
        static final long serialVersionUID = 1L;

        public final OccAgent occ;
        public final double t;
        public final DoorDir dir;

        public EnqueuedOcc(OccAgent occ, double t, DoorDir dir)
        {
            this.occ = occ;
            this.t = t;
            this.dir = dir;
        }

        @Override
        public boolean equals(Object other)
        {
            // Only equals is overridden, without hashCode; the tree sets order entries by the
            // comparator, not by equals.
            return (other == this || other instanceof EnqueuedOcc &&
                    ((EnqueuedOcc) other).occ == occ &&
                    ((EnqueuedOcc) other).t == t &&
                    ((EnqueuedOcc) other).dir == dir);
        }
    }

    /**
     * Orders enqueued occs by time, then priority, then id.
     */
    private static class EnqueuedOccComparer implements Serializable,
                                        Comparator<EnqueuedOcc>
    {
        static final long serialVersionUID = 1L;

        public static final EnqueuedOccComparer INSTANCE = new EnqueuedOccComparer();

        @Override
        public int compare(EnqueuedOcc o1, EnqueuedOcc o2)
        {
            if(o1 == o2)
                return 0;

            // The same agent must not be queued twice as distinct entries, or the id tie-break
            // would report them as equal.
            assert(o1.occ != o2.occ);

            // compare times first
            if(o1.t != o2.t)
                return Double.compare(o1.t, o2.t);

            // then by priority
            int ret = OccPriority.compareStrict(
                    o1.occ.getOcc().priority, o2.occ.getOcc().priority);
            if(ret != 0)
                return ret;

            // and then by order of creation
            return o1.occ.getOcc().id - o2.occ.getOcc().id;
        }
    }

    public static class UsageHistory implements Serializable
    {
        static final long serialVersionUID = 1L;

        private int count;

        public synchronized void increment() { count++; }
        public int get() { return count; }
    }
}
