package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;

/**
 * Running state of an idle goal. It ends at getEndTime or once isReached is true.
 */
public interface IIdleGoalInstance extends IGoalInstance
{
    @Override
    IIdleGoal getGoal();

    /**
     * @return the sim time at which the goal ends by itself; POSITIVE_INFINITY when only isReached
     * ends it
     */
    double getEndTime(KB kb);

    /**
     * Idle goals have no final effect unless they override this.
     */
    @Override
    default void end(KB kb, OccAgent agent)
    {
    }

    /** Idle steering that holds the agent where it is. */
    @Override
    default ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
    {
        // The location is read when the supplier is called, so the agent is held where it stands
        // at that time.
        return SteerUtil.newIdleSteer(kb, agent, () -> getIdleSeek(kb, agent), () -> new ITpSource.ConstTpSource(agent.getLoc()));
    }

    /** Holds the agent's current room (its place when it is in none). */
    @Override
    default ISeekCalc getIdleSeek(KB kb, OccAgent agent)
    {
        // Uses the agent's default current goal, not this goal, to choose where it idles.
        return AiUtil.getDefaultCurrGoal(agent).getIdleSeek(kb, agent);
    }

    @Override
    default boolean isSeeking(KB kb, OccAgent agent)
    {
        return false;
    }

    @Override
    default IProgressNote getProgress(KB kb, OccAgent agent)
    {
        // Waiting is not being stuck, so idle goals always count as progress.
        return IProgressNote.PROGRESSING;
    }
}
