package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;

/**
 * Immediate goal of an assisted occupant: its assistants of the given teams detach from it.
 */
public class DetachGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * @param teams the teams whose assistants detach; may be empty
     */
    public DetachGoal(Collection<AssistedEvacTeam> teams)
    {
        d_teams = teams;
    }

    @Override
    public boolean isImmediate()
    {
        return true;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    private final Collection<AssistedEvacTeam> d_teams;
}
