package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Path;

import java.io.Serializable;

/**
 * Plans the global route an agent seeks along toward its goal; handed to the seek calculators and
 * to simple goal movement.
 */
public interface IPathPlanner extends Serializable {
	/**
	 * The path from the agent toward its goal, or null when none is found; replan asks for a fresh
	 * search instead of the path kept from before.
	 */
	Path getPath(KB kb, OccAgent agent, boolean replan);
}
