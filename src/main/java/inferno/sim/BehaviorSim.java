package inferno.sim;

import inferno.data2.ai.IGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A named behavior: the ordered goal sequence an occupant carries out. Identity matters (sources
 * keep behaviors in identity maps).
 */
public class BehaviorSim implements Serializable, Iterable<IGoal>
{
	static final long serialVersionUID = 1L;

	/** Behavior name. */
	public final String name;
	/** The goals in order. */
	public final List<IGoal> goals;

	public BehaviorSim(String name, List<IGoal> goals)
	{
		this.name = name;
		// The list is stored as given, so it is shared with the caller; copyGoals gives an
		// independent one.
		this.goals = goals;
	}

	/** The goal at index ix. */
	public IGoal get(int ix)
	{
		return goals.get(ix);
	}

	/** Number of goals. */
	public int size()
	{
		return goals.size();
	}

	/** A new mutable copy of the goal list. */
	public List<IGoal> copyGoals()
	{
		return new ArrayList<>(goals);
	}

	@Override
	public Iterator<IGoal> iterator()
	{
		return goals.iterator();
	}
}
