package inferno.sim;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Detects and breaks cycles of agents waiting on each other, run at its own interval.
 */
public class CycleBreaker implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Simulation-time interval between resolve calls (<= 0 means never). */
	public static double getUpdateInterval(List<OccAgent> agents)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Finds and breaks waiting cycles among the agents. */
	public void resolve(KB kb, double dt, List<OccAgent> agents)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Whether oa is the agent chosen to break a blocking cycle now. */
	public boolean isCycleBreaker(OccAgent oa)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** The agents forming the cycle that oa must break (empty if none). */
	public Collection<OccAgent> getCycleToBreak(OccAgent oa)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
