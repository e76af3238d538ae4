package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Idle goal that waits until all of the given tags are set. The two filters narrow what counts.
 */
public class WaitUntilTaggedGoal implements IIdleGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * @param filter1 an extra limit
     * @param filter2 an extra limit
     * @param taggedTest accepts the tags that must all be set
     */
    public WaitUntilTaggedGoal(Predicate<?> filter1, Predicate<?> filter2, Predicate<?> taggedTest)
    {
        d_filter1 = filter1;
        d_filter2 = filter2;
        d_taggedTest = taggedTest;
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

    private final Predicate<?> d_filter1;
    private final Predicate<?> d_filter2;
    private final Predicate<?> d_taggedTest;
}
