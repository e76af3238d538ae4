package inferno.data2.ai;

import inferno.data2.Elevator;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;

/**
 * Seek goal that goes to and rides one of the given elevators.
 */
public class ElevatorGoal implements ISeekGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * @param any true when any elevator may be used
     * @param elevators the elevators to choose from
     */
    public ElevatorGoal(KB kb, boolean any, List<Elevator> elevators)
    {
        d_any = any;
        d_elevators = elevators;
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

    private final boolean d_any;
    private final List<Elevator> d_elevators;
}
