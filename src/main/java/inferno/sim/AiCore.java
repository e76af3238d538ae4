package inferno.sim;

import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IIdleGoalInstance;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * The AI controller of one agent: it runs the goal sequence of the occupant's behavior, whose
 * running instance the agent keeps (OccAgent.getCurrentGoalInstance, begun by
 * OccAgent.setGoalIx). Once per step, after movement, the agent moves on when its goal is reached
 * or, for an idle goal, when its end time passes: the goal is ended, then the next one is begun.
 * At most one goal is left per step, so a goal that acts through its steering (SET_PROP) is steered
 * once before it is left.
 */
public class AiCore implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Tolerance on goal end times, against rounding in the summed time steps. */
	private static final double TIME_TOL = 1e-6;

	/** Evaluates the agent's current goal and moves on to the next one when it is reached. */
	public void update(Engine engine, KB kb, OccAgent agent)
	{
		// Done agents are left alone.
		if (agent.isDone())
			return;
		IGoalInstance goal = agent.getCurrentGoalInstance(kb);
		if (goal == null)
			return;

		boolean reached = goal.isReached(kb, agent);
		if (!reached && goal instanceof IIdleGoalInstance)
			reached = theUtil.ge(kb.getCurrentSimTime(), ((IIdleGoalInstance)goal).getEndTime(kb), TIME_TOL);
		if (!reached)
			return;

		// The old goal is ended before the next is begun, and only one step of the sequence is
		// taken per call.
		goal.end(kb, agent);
		agent.setGoalIx(kb, agent.getGoalIx() + 1);
	}
}
