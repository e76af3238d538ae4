package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;

/**
 * Seek goal that leaves the model through one of the given exits.
 */
public class ExitGoal implements ISeekGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    /** the exit nodes of this goal; null means the nearest exit */
    public final Collection<ANode> nodes;

    /**
     * @param exits the exit nodes; null means the nearest exit
     */
    public ExitGoal(Collection<ANode> exits)
    {
        this(exits, Filters.acceptAll());
    }

    /**
     * @param nodes the exit nodes; null means the nearest exit
     * @param doorEdgeFilter door edges it rejects are not used
     */
    public ExitGoal(Collection<ANode> nodes, Predicate<WingedEdge> doorEdgeFilter)
    {
        this.nodes = nodes;
        d_doorEdgeFilter = doorEdgeFilter;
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

    private final Predicate<WingedEdge> d_doorEdgeFilter;
}
