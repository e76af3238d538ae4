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

	/** The seeks in order. */
	public List<? extends WaypointSeek> getSeeks() {
		return d_seeks;
	}

	/**
	 * The length of the polyline through the seek points; with includeRemaining, a partial path
	 * adds the rest of the route beyond its last door.
	 */
	public double length(boolean includeRemaining) {
		double len = 0;
		// Each step adds the distance from the previous seek point, so an empty or one-seek path
		// has length 0. The flag plays no part at this level.
		for (int i = 1; i < d_seeks.size(); ++i)
			len += d_seeks.get(i - 1).getSeekPt().p.distance(d_seeks.get(i).getSeekPt().p);
		return len;
	}
}
