package inferno.sim.path;

import java.io.Serializable;
import java.util.List;

/**
 * A path an agent follows: an ordered list of seeks.
 */
public class Path implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<? extends WaypointSeek> d_seeks;

	/** A path through the seeks in order. */
	public Path(List<? extends WaypointSeek> seeks) {
		d_seeks = seeks;
	}

	/** The length of the path (callers pass false for flag). */
	public double length(boolean flag) {
		throw new UnsupportedOperationException("not written yet");
	}
}
