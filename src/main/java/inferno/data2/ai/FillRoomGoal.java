package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * Seek goal that moves the agent into its current room to fill it. Stateless; all behaviors
 * share INSTANCE.
 */
public class FillRoomGoal implements ISeekGoal, Serializable
{
    private static final long serialVersionUID = 1L;
    public static final FillRoomGoal INSTANCE = new FillRoomGoal();

    private FillRoomGoal()
    {
    }

    private Object readResolve()
    {
        return INSTANCE;
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
