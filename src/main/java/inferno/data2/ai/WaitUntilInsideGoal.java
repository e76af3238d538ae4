package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;

/**
 * Idle goal that waits until the occupant is inside one of the given rooms.
 */
public class WaitUntilInsideGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * @param rooms the rooms to wait for
     */
    public WaitUntilInsideGoal(Collection<ANode> rooms)
    {
        d_rooms = rooms;
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    private final Collection<ANode> d_rooms;
}
