package inferno.data2.ai;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;

/**
 * The running state of a goal for one agent. It is kept inside the serialized agent.
 */
public interface IGoalInstance extends Serializable
{
    /** @return the goal this instance runs */
    IGoal getGoal();

    /** @return true when the agent may move on to its next goal */
    boolean isReached(KB kb, OccAgent agent);

    /** Called once when the goal is left; does the goal's final effect. */
    void end(KB kb, OccAgent agent);

    /** Notifies that the agent crossed a door; crossedDoor may be null. */
    void doorCrossed(OccAgent agent, DoorQueue crossedDoor);

    /** @return the steering the agent uses while this goal is current */
    ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent);

    /** @return the seek calculation for idling or holding position under this goal */
    ISeekCalc getIdleSeek(KB kb, OccAgent agent);

    /** @return a progress record for the stuck checker */
    IProgressNote getProgress(KB kb, OccAgent agent);

    /** @return true while the agent actively travels toward a target */
    boolean isSeeking(KB kb, OccAgent agent);

    /** @return true to have the agent generate its steering behavior again */
    default boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
    {
        // By default the steering is generated once for the goal and kept until the goal changes.
        return false;
    }

    /** Per-step hook before the agent moves. */
    default void preMove(KB kb, OccAgent agent, double dt)
    {
    }

    /** Per-step hook after the agent moves. */
    default void update(OccAgent agent)
    {
    }

    /** Called when the agent's steering reports that it is lost. */
    default void processLost()
    {
    }
}
