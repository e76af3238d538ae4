package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Collection;

/**
 * Running state of a seek goal: its target and urgency.
 */
public interface ISeekGoalInstance extends IGoalInstance
{
    @Override
    ISeekGoal getGoal();

    /** @return true when tp lies inside the goal's target area */
    boolean contains(KB kb, OccAgent agent, TriPoint tp);

    /** @return the rooms the goal heads to (empty when not room-based) */
    Collection<ANode> getDestinationRooms();

    /** @return the point currently sought */
    TriPoint getSeekPoint(KB kb, OccAgent agent);

    /** @return true when this seek takes precedence (e.g. to an elevator lobby) */
    boolean isUrgent(KB kb, OccAgent agent);

    /**
     * Seek instances count as seeking unless they override this; FillRoomGoal does.
     */
    @Override
    default boolean isSeeking(KB kb, OccAgent agent)
    {
        return true;
    }
}
