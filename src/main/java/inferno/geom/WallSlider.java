package inferno.geom;

import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;

import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Deflects a desired move so that it slides along blocking walls instead of going into them.
 */
public class WallSlider {

	private final Point3d d_pos;
	private final Predicate<PathChange> d_filter;
	private final List<WingedEdge> d_walls;

	/**
	 * A slider at pos against the given boundary edges; filter decides which edges can be passed.
	 */
	public WallSlider(Point3d pos, Predicate<PathChange> filter, List<WingedEdge> walls) {
		d_pos = pos;
		d_filter = filter;
		d_walls = walls;
	}

	/**
	 * The direction dir turned along the walls so that the move no longer enters them.
	 */
	public Vector3d slide(Vector3d dir, boolean flag) {
		throw new UnsupportedOperationException("not written yet");
	}
}
