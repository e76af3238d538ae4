package inferno.geom;

import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Deflects a desired move so that it slides along blocking walls instead of going into them.
 */
public class WallSlider implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Point3d d_pos;
	private final Predicate<PathChange> d_filter;
	private final List<WingedEdge> d_walls;

	/**
	 * A slider at pos against the given boundary edges; filter decides which edges can be passed.
	 */
	public WallSlider(Point3d pos, Predicate<PathChange> filter, List<WingedEdge> walls) {
		d_pos = pos;
		d_filter = filter;
		// pos and walls are kept as given, not copied.
		d_walls = walls;
	}

	/**
	 * A new direction: dir with the part that goes into each blocking wall beside pos removed, so
	 * that the move runs along the walls; a zero vector when the walls leave no way (a corner). Edges the
	 * filter lets this side cross do not block. The flag is kept for the callers and does not
	 * change the result.
	 */
	public Vector3d slide(Vector3d dir, boolean flag) {
		List<double[]> normals = new ArrayList<>(d_walls.size());
		for (WingedEdge e : d_walls) {
			Point3d a = e.p1(), b = e.p2();
			double ex = b.x - a.x, ey = b.y - a.y;
			double len = Math.hypot(ex, ey);
			// a wall only blocks alongside its segment
			double along = ((d_pos.x - a.x) * ex + (d_pos.y - a.y) * ey) / (len * len);
			if (len == 0 || along < 0 || along > 1)
				continue;
			// unit normal pointing inside a wall, else to the side of pos
			double nx = -ey / len, ny = ex / len;
			Point3d in = e.t2 == null && e.t1 != null ? e.t1.center : d_pos;
			if (nx * (in.x - a.x) + ny * (in.y - a.y) < 0) {
				nx = -nx;
				ny = -ny;
			}
			// Each kept normal points toward the free side, so a negative dot product below means
			// moving into the wall.
			if (blocks(e, nx, ny, a))
				normals.add(new double[] { nx, ny });
		}
		// z of dir is carried through unchanged; only x and y are deflected.
		Vector3d res = new Vector3d(dir);
		// Removing the part into one wall can push into another, so up to three passes run; a pass
		// with no change ends early.
		for (int pass = 0; pass < 3; ++pass) {
			boolean changed = false;
			for (double[] n : normals) {
				double into = res.x * n[0] + res.y * n[1];
				if (into < 0) {
					// Example: n=(0,1), res=(1,-2) gives into -2 and res (1,0).
					res.x -= into * n[0];
					res.y -= into * n[1];
					changed = true;
				}
			}
			if (!changed)
				return res;
		}
		// Still going into a wall after three passes, beyond 1e-9, means a corner: no move is
		// left.
		for (double[] n : normals)
			if (res.x * n[0] + res.y * n[1] < -1e-9)
				return new Vector3d();
		return res;
	}

	private boolean blocks(WingedEdge e, double nx, double ny, Point3d a) {
		// An edge without a triangle on both sides, or any edge when there is no filter, always
		// blocks.
		if (e.t1 == null || e.t2 == null || d_filter == null)
			return true;
		// the triangle on the side of pos is the one whose centre lies on that side
		Tri from = (e.t1.center.x - a.x) * nx + (e.t1.center.y - a.y) * ny > 0 ? e.t1 : e.t2;
		// An edge blocks when the filter refuses crossing it from pos's side.
		return !d_filter.test(new PathChange(from, e));
	}
}
