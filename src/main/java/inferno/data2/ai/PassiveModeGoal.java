package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.WaitInPlace;

import java.io.Serializable;

/**
 * Goal of a helper attached to a vehicle agent: it stays passive and is carried in the vehicle's
 * formation until the vehicle tells its helpers to detach.
 */
public class PassiveModeGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    public PassiveModeGoal(VehicleAgent vehicle, KB kb)
    {
        d_vehicle = vehicle;
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent helper)
    {
        return new PassiveModeGoalInstance(this);
    }

    /**
     * Passive-mode state of one helper.
     */
    public static class PassiveModeGoalInstance implements IIdleGoalInstance
    {
        private static final long serialVersionUID = 1L;

        public PassiveModeGoalInstance(PassiveModeGoal goal)
        {
            d_goal = goal;
        }

        private VehicleAgent vehicle()
        {
            // The vehicle is read through the goal, so every helper begun from one goal serves the
            // same vehicle.
            return d_goal.d_vehicle;
        }

        @Override
        public IIdleGoal getGoal()
        {
            return (d_goal);
        }

        /** Reached once the vehicle says helpers should detach, or the helper is not attached. */
        @Override
        public boolean isReached(KB kb, OccAgent helper)
        {
            // Checked first, so a helper that is no longer attached leaves the goal at once.
            if (!vehicle().isAttached(helper))
                return true;
            // the helper's team also lets go of a vehicle that is no longer its client
            ISeekGoalInstance assist = AiUtil.getCurrentSeek(helper);
            // When the helper is assisting occupants, that goal's verdict replaces the vehicle's
            // own shouldDetach.
            if (assist instanceof AssistOccupantsGoal.Instance)
                return ((AssistOccupantsGoal.Instance)assist).shouldDetach(vehicle());
            return vehicle().shouldDetach();
        }

        /** Detaches the helper from the vehicle. */
        @Override
        public void end(KB kb, OccAgent helper)
        {
            // Runs once when the goal is left, whichever test in isReached ended it.
            vehicle().detachAgent(helper);
        }

        /** Steering that leaves the helper to be moved by the vehicle. */
        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent helper)
        {
            // The helper makes no motion of its own; the vehicle's formation moves it.
            return WaitInPlace.INSTANCE;
        }

        @Override
        public void doorCrossed(OccAgent helper, DoorQueue crossedDoor)
        {
        }

        @Override
        public double getEndTime(KB kb)
        {
            // Infinite: only isReached ends this goal.
            return Double.POSITIVE_INFINITY;
        }

        private final PassiveModeGoal d_goal;
    }

    /** the vehicle being assisted */
    private final VehicleAgent d_vehicle;
}
