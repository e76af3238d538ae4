package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

/**
 * A* path search over the navigation mesh toward a goal (an edge or a point), and the turning of
 * a search result into waypoints and crossed edges.
 */
public class PathGen {
	private PathGen() {}

	/** The goal of a path search: where a path should end. */
	public interface IPathGoal extends Serializable {
	}

	/** A goal reached by crossing a given edge (such as a door). */
	public static class EdgeGoal implements IPathGoal {
		private static final long serialVersionUID = 1L;

		private final WingedEdge d_edge;

		/** A goal at that edge. */
		public EdgeGoal(WingedEdge edge) {
			d_edge = edge;
		}
	}

	/** A goal at one mesh point, either fixed or taken from a point source that may move. */
	public static class PointGoal implements IPathGoal {
		private static final long serialVersionUID = 1L;

		private final ITpSource d_src;

		/** A goal that follows the source's current point. */
		public PointGoal(ITpSource src) {
			d_src = src;
		}

		/** A goal at a fixed point. */
		public PointGoal(TriPoint tp) {
			this(new ITpSource.ConstTpSource(tp));
		}
	}

	/** The outcome of {@link PathGen#getPathAStarDetailed}. */
	public interface IAStarResult {
	}

	/** A found A* path, expanded into waypoints by {@link PathGen#getPath(Mesh, Tri, Point3d, IPathGoal, double, AStarSuccess)}. */
	public static class AStarSuccess implements IAStarResult {
	}

	/** A failed A* search. */
	public static class AStarFailure implements IAStarResult {
	}

	/**
	 * The waypoints (from the start, without the goal point) and the crossed edges of a path
	 * already found by A*, in modifiable lists; null if there is none.
	 */
	public static Pair<List<TriPoint>, List<TriEdge>> getPath(Mesh mesh, Tri startTri,
			Point3d startPt, IPathGoal goal, double radius, AStarSuccess result) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Searches a path and returns its waypoints (start included, goal point excluded) and its
	 * crossed edges, in modifiable lists; null if there is no path. opt1 and opt2 are optional
	 * inputs (callers pass null).
	 */
	public static Pair<List<TriPoint>, List<TriEdge>> getPath(Mesh mesh, Tri startTri,
			Object opt1, Object opt2, Point3d startPt, IPathGoal goal, double radius,
			double maxDist, Predicate<PathChange> pathFilter) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** As {@link #getPathAStarDetailed}, but null when there is no path. */
	public static AStarSuccess getPathAStar(Mesh mesh, Tri startTri,
			Object opt1, Object opt2, Point3d startPt, IPathGoal goal, double radius,
			double maxDist, Predicate<PathChange> pathFilter) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Runs A* from startPt in startTri toward goal for an agent of the given radius, within
	 * maxDist, crossing only what pathFilter accepts. Returns an AStarSuccess or an AStarFailure.
	 * opt1 and opt2 are optional inputs (callers pass null).
	 */
	public static IAStarResult getPathAStarDetailed(Mesh mesh, Tri startTri,
			Object opt1, Object opt2, Point3d startPt, IPathGoal goal, double radius,
			double maxDist, Predicate<PathChange> pathFilter) {
		throw new UnsupportedOperationException("not written yet");
	}
}
