package inferno.sim;

import java.io.Serializable;

/**
 * The AI controller of one agent: advances its goal sequence once per step, after movement.
 */
public class AiCore implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Evaluates the agent's current goal and moves on to the next one when it is reached. */
	public void update(Engine engine, KB kb, OccAgent agent)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
