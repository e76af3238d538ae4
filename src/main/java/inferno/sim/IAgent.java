package inferno.sim;

/**
 * Per-step life cycle of an agent that the engine drives: init once, then preMove and update each
 * step, skipping agents that are done.
 */
public interface IAgent
{
	/** Initialises the agent before the first step; false marks it as failed. */
	public boolean init(KB kb, Param param);

	/** Computes the desired move for this step, before any agent moves. */
	public void preMove(KB kb, Param param, double dt);

	/** Moves the agent over dt and updates its state (run after preMove). */
	public void update(KB kb, Param param, double dt);

	/** Whether the agent has finished and must no longer be processed. */
	public boolean isDone();
}
