package inferno.sim.steering;

import java.io.Serializable;

/**
 * Plans the global route an agent seeks along toward its goal; handed to the seek calculators and
 * to simple goal movement.
 */
public interface IPathPlanner extends Serializable {
}
