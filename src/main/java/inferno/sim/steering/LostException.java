package inferno.sim.steering;

/**
 * Thrown when an agent can no longer localise itself on its path or mesh; the agent then tells its
 * goal that it is lost.
 */
public class LostException extends Exception {
	/**
	 * Fixed so that serialized instances stay readable after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;
}
