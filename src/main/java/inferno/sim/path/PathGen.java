package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.MeshVertex;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Pair;

/**
 * A* path search over the navigation mesh toward a goal (an edge or a point), and the turning of
 * a search result into waypoints and crossed edges.
 */
public class PathGen {
	private PathGen() {}

	/** Per mesh, the vertices that touch the mesh boundary (corners paths must keep clear of). */
	private static final Map<Mesh, Set<MeshVertex>> s_cornerVerts = new WeakHashMap<>();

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

		final ITpSource d_src;

		/** A goal that follows the source's current point. */
		public PointGoal(ITpSource src) {
			d_src = src;
		}

		/** A goal at a fixed point. */
		public PointGoal(TriPoint tp) {
			this(new ITpSource.ConstTpSource(tp));
		}

		/** The goal point now (the source's current point). */
		public TriPoint getTriPoint() {
			return d_src.getTriPoint();
		}
	}

	/** A goal reached on entering any triangle of the given rooms. */
	static class RoomsGoal implements IPathGoal {
		private static final long serialVersionUID = 1L;

		final Collection<ANode> d_rooms;

		RoomsGoal(Collection<ANode> rooms) {
			d_rooms = rooms;
		}
	}

	/** A goal reached by leaving the model through an exit of the given exit nodes (null: any exit). */
	static class ExitsGoal implements IPathGoal {
		private static final long serialVersionUID = 1L;

		final Collection<ANode> d_exits;

		ExitsGoal(Collection<ANode> exits) {
			d_exits = exits;
		}
	}

	/** The outcome of {@link PathGen#getPathAStarDetailed}. */
	public interface IAStarResult {
	}

	/** A found A* path, expanded into waypoints by {@link PathGen#getPath(Mesh, Tri, Point3d, IPathGoal, double, AStarSuccess)}. */
	public static class AStarSuccess implements IAStarResult {
		/** The triangles passed through, the start first. */
		final List<Tri> tris;
		/** The edges crossed; edge i leads from tris[i] (for the goal edge of an exit: out of the mesh). */
		final List<WingedEdge> edges;
		/** The goal point of a point goal, null when the path ends on its last edge. */
		final TriPoint goalPt;

		AStarSuccess(List<Tri> tris, List<WingedEdge> edges, TriPoint goalPt) {
			this.tris = tris;
			this.edges = edges;
			this.goalPt = goalPt;
		}
	}

	/** A failed A* search. */
	public static class AStarFailure implements IAStarResult {
	}

	/**
	 * The waypoints (from the start, without the goal point) and the crossed edges of a path
	 * already found by A*, in modifiable lists; null if there is none. For a goal reached by
	 * crossing an edge, the waypoints end with the point where the path crosses it.
	 */
	public static Pair<List<TriPoint>, List<TriEdge>> getPath(Mesh mesh, Tri startTri,
			Point3d startPt, IPathGoal goal, double radius, AStarSuccess result) {
		if (result == null)
			return null;
		List<TriEdge> edges = new ArrayList<>(result.edges.size());
		for (int i = 0; i < result.edges.size(); ++i) {
			TriEdge te = new TriEdge();
			te.edge = result.edges.get(i);
			// te.tri is the triangle entered across edge i. It is null for the exit edge of an
			// exit goal, since tris then has no entry past it.
			te.tri = i + 1 < result.tris.size() ? result.tris.get(i + 1) : null;
			edges.add(te);
		}
		Set<MeshVertex> corners = getCornerVerts(mesh);
		// This is keyed by identity, so keepClear moves only points that are the vertex's own
		// Point3d. Shrunk door ends are new objects and are never moved.
		Map<Point3d, MeshVertex> vertOf = new IdentityHashMap<>();
		int n = result.edges.size();
		// portals: left and right end of each crossed edge, seen from the triangle before it; a
		// door is narrowed by the radius at its jambs, other corners are kept clear afterwards
		Point3d[] left = new Point3d[n];
		Point3d[] right = new Point3d[n];
		for (int i = 0; i < n; ++i) {
			WingedEdge e = result.edges.get(i);
			Point3d a = e.base.n1.p;
			Point3d b = e.base.n2.p;
			if (e.isDoor()) {
				a = shrink(e.base.n1, e.base.n2, corners, radius);
				b = shrink(e.base.n2, e.base.n1, corners, radius);
			} else {
				vertOf.put(a, e.base.n1);
				vertOf.put(b, e.base.n2);
			}
			// If b lies left of the ray from the triangle center to a, then b is the left end as
			// seen from that triangle.
			if (cross2D(result.tris.get(i).center, a, b) > 0) {
				left[i] = b;
				right[i] = a;
			} else {
				left[i] = a;
				right[i] = b;
			}
		}
		Point3d start = new Point3d(startPt);
		List<TriPoint> wps;
		// With no edge crossed and no goal point, the path is the start alone.
		if (n == 0 && result.goalPt == null) {
			wps = new ArrayList<>();
			wps.add(new TriPoint(startTri, start));
		} else if (result.goalPt != null) {
			wps = funnel(startTri, start, result, left, right, n, result.goalPt.p);
			keepClear(mesh, wps, result.goalPt.p, vertOf, corners, radius);
		} else {
			// the path ends on its last edge: aim at the point of its passable part nearest to
			// the waypoint before it, refined once the funnel has found that waypoint
			WingedEdge goalEdge = result.edges.get(n - 1);
			Point3d a = shrink(goalEdge.base.n1, goalEdge.base.n2, corners, radius);
			Point3d b = shrink(goalEdge.base.n2, goalEdge.base.n1, corners, radius);
			Point3d from = start;
			Point3d end = null;
			wps = null;
			// The last edge is the target, so only n-1 portals are funnelled. Each pass aims at
			// the edge point nearest the waypoint before it, for at most 3 passes, and stops once
			// that waypoint no longer moves.
			for (int iter = 0; iter < 3; ++iter) {
				end = Inter3D.nearestPointOnLineSeg(a, b, from);
				wps = funnel(startTri, start, result, left, right, n - 1, end);
				Point3d prev = wps.get(wps.size() - 1).p;
				if (prev.equals(from))
					break;
				from = prev;
			}
			keepClear(mesh, wps, end, vertOf, corners, radius);
			// tris[n] is the triangle beyond the goal edge. An exit has none, so the end point
			// takes the triangle before the exit.
			Tri endTri = result.tris.size() > n ? result.tris.get(n) : result.tris.get(n - 1);
			wps.add(new TriPoint(endTri, end));
		}
		return new Pair<>(wps, edges);
	}

	/**
	 * Searches a path and returns its waypoints (start included, goal point excluded) and its
	 * crossed edges, in modifiable lists; null if there is no path. opt1 and opt2 are optional
	 * inputs (callers pass null).
	 */
	public static Pair<List<TriPoint>, List<TriEdge>> getPath(Mesh mesh, Tri startTri,
			Object opt1, Object opt2, Point3d startPt, IPathGoal goal, double radius,
			double maxDist, Predicate<PathChange> pathFilter) {
		if (startTri == null)
			startTri = mesh.getTri(startPt);
		AStarSuccess res = getPathAStar(mesh, startTri, opt1, opt2, startPt, goal, radius, maxDist,
				pathFilter);
		return res == null ? null : getPath(mesh, startTri, startPt, goal, radius, res);
	}

	/** As {@link #getPathAStarDetailed}, but null when there is no path. */
	public static AStarSuccess getPathAStar(Mesh mesh, Tri startTri,
			Object opt1, Object opt2, Point3d startPt, IPathGoal goal, double radius,
			double maxDist, Predicate<PathChange> pathFilter) {
		IAStarResult res = getPathAStarDetailed(mesh, startTri, opt1, opt2, startPt, goal, radius,
				maxDist, pathFilter);
		return res instanceof AStarSuccess ? (AStarSuccess) res : null;
	}

	/**
	 * Runs A* from startPt in startTri toward goal for an agent of the given radius, within
	 * maxDist, crossing only what pathFilter accepts (the goal edge of an EdgeGoal too) and never
	 * into a blocked triangle (Tri.blockCount above 0). Returns
	 * an AStarSuccess or an AStarFailure. opt1 and opt2 are optional inputs (callers pass null).
	 */
	public static IAStarResult getPathAStarDetailed(Mesh mesh, Tri startTri,
			Object opt1, Object opt2, Point3d startPt, IPathGoal goal, double radius,
			double maxDist, Predicate<PathChange> pathFilter) {
		if (startTri == null)
			startTri = mesh.getTri(startPt);
		if (startTri == null)
			return new AStarFailure();
		TriPoint goalPt = null;
		if (goal instanceof PointGoal) {
			goalPt = ((PointGoal) goal).d_src.getTriPoint();
			if (goalPt == null)
				return new AStarFailure();
			if (goalPt.tri == null)
				goalPt = new TriPoint(mesh.getTri(goalPt.p), goalPt.p);
			if (goalPt.tri == null)
				return new AStarFailure();
		}
		Set<MeshVertex> corners = getCornerVerts(mesh);
		PriorityQueue<Node> open = new PriorityQueue<>();
		Map<Tri, Double> best = new IdentityHashMap<>();
		Set<Tri> closed = Collections.newSetFromMap(new IdentityHashMap<>());
		// The start node's f is its heuristic alone, since g is 0.
		open.add(new Node(startTri, null, null, startPt, 0, heuristic(goal, goalPt, startPt), false));
		best.put(startTri, 0.0);
		while (!open.isEmpty()) {
			Node cur = open.poll();
			// A goal node is queued and returned only when polled. Its h is 0, so a cheaper finish
			// still in the queue is taken first.
			if (cur.done)
				return success(cur, goalPt);
			// A triangle is expanded once; later, costlier entries for it are dropped here.
			if (!closed.add(cur.tri))
				continue;
			// In the goal point's triangle, the only step is straight to the goal point. Crossing
			// on from there is never tried.
			if (goalPt != null && cur.tri == goalPt.tri) {
				double g = cur.g + cur.pos.distance(goalPt.p);
				if (g <= maxDist)
					open.add(new Node(cur.tri, null, cur, goalPt.p, g, 0, true));
				continue;
			}
			for (int i = 0; i < 3; ++i) {
				WingedEdge e = cur.tri.eu[i].wedge;
				// Never step back over the edge this triangle was entered by.
				if (e == cur.via)
					continue;
				Tri next = e.t1 == cur.tri ? e.t2 : e.t1;
				if (next != null && next.blockCount > 0)
					continue;
				// The step cost runs to the point of the edge nearest the current position.
				// Boundary-vertex ends are pulled in by the radius.
				Point3d p = Inter3D.nearestPointOnLineSeg(shrink(e.base.n1, e.base.n2, corners, radius),
						shrink(e.base.n2, e.base.n1, corners, radius), cur.pos);
				double g = cur.g + cur.pos.distance(p);
				if (g > maxDist)
					continue;
				// The goal test comes before the closed and best checks. A goal crossing is queued
				// even into a closed triangle, or out of the mesh.
				if (isGoalCrossing(goal, cur.tri, e, next, pathFilter)) {
					open.add(new Node(next, e, cur, p, g, 0, true));
					continue;
				}
				// A non-goal step out of the mesh is dropped here.
				if (next == null || closed.contains(next) || !pathFilter.test(new PathChange(cur.tri, e)))
					continue;
				Double old = best.get(next);
				// A triangle is queued again only when this route reaches it more cheaply.
				if (old != null && old <= g)
					continue;
				best.put(next, g);
				open.add(new Node(next, e, cur, p, g, heuristic(goal, goalPt, p), false));
			}
		}
		return new AStarFailure();
	}

	private static boolean isGoalCrossing(IPathGoal goal, Tri from, WingedEdge e, Tri next,
			Predicate<PathChange> pathFilter) {
		if (goal instanceof EdgeGoal)
			return e == ((EdgeGoal) goal).d_edge && pathFilter.test(new PathChange(from, e));
		if (goal instanceof RoomsGoal)
			return next != null && ((RoomsGoal) goal).d_rooms.contains(next.node)
					&& pathFilter.test(new PathChange(from, e));
		if (goal instanceof ExitsGoal) {
			Collection<ANode> exits = ((ExitsGoal) goal).d_exits;
			// next == null means the step leaves the mesh. A null exit collection accepts any exit
			// node.
			return next == null && e.data != null && e.data.node != null && e.isExit()
					&& (exits == null || exits.contains(e.data.node))
					&& pathFilter.test(new PathChange(from, e));
		}
		return false;
	}

	private static double heuristic(IPathGoal goal, TriPoint goalPt, Point3d p) {
		// A point goal uses straight-line distance, which never exceeds the true remaining cost.
		if (goalPt != null)
			return p.distance(goalPt.p);
		if (goal instanceof EdgeGoal) {
			WingedEdge e = ((EdgeGoal) goal).d_edge;
			return Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(e.p1(), e.p2(), p));
		}
		// Rooms and exits goals give no estimate, so the search expands like Dijkstra.
		return 0;
	}

	private static AStarSuccess success(Node end, TriPoint goalPt) {
		List<Tri> tris = new ArrayList<>();
		List<WingedEdge> edges = new ArrayList<>();
		for (Node n = end; n != null; n = n.parent) {
			if (n.via == null && n.done)
				continue; // the final step to a goal point adds no triangle
			tris.add(n.tri);
			if (n.via != null)
				edges.add(n.via);
		}
		Collections.reverse(tris);
		Collections.reverse(edges);
		// Crossing an exit queues a node whose tri is null. It was added to tris and ends up last,
		// so it is removed.
		if (end.done && end.via != null && end.tri == null)
			tris.remove(tris.size() - 1); // left the mesh through an exit
		return new AStarSuccess(tris, edges, goalPt);
	}

	/** The simple stupid funnel over the first n portals, from start to end; end not included. */
	private static List<TriPoint> funnel(Tri startTri, Point3d start, AStarSuccess res,
			Point3d[] lefts, Point3d[] rights, int n, Point3d end) {
		List<TriPoint> wps = new ArrayList<>();
		wps.add(new TriPoint(startTri, start));
		// apex, left and right start at the start point. The Ix values are the portal numbers
		// where each was last set.
		Point3d apex = start, left = start, right = start;
		int apexIx = 0, leftIx = 0, rightIx = 0;
		// portal k (1..n) is edge k-1; portal n+1 is the end point
		for (int k = 1; k <= n + 1; ++k) {
			Point3d l = k <= n ? lefts[k - 1] : end;
			Point3d r = k <= n ? rights[k - 1] : end;
			// a first portal through the start (an inner edge it stands on) narrows nothing
			if (k == 1 && n > 0 && cross2D(start, l, r) == 0)
				continue;
			// tighten the right side
			if (cross2D(apex, right, r) >= 0) {
				// When right equals the apex, the funnel is still a point and any r is taken.
				// Otherwise r must stay right of the left side.
				if (same2D(apex, right) || cross2D(apex, left, r) < 0) {
					right = r;
					rightIx = k;
				} else {
					// right crosses over left: left is a corner of the path
					addCorner(wps, res, leftIx, left);
					apex = left;
					apexIx = leftIx;
					left = right = apex;
					leftIx = rightIx = apexIx;
					// The loop's ++k restarts the scan at the portal after the new apex.
					k = apexIx;
					continue;
				}
			}
			// tighten the left side
			if (cross2D(apex, left, l) <= 0) {
				if (same2D(apex, left) || cross2D(apex, right, l) > 0) {
					left = l;
					leftIx = k;
				} else {
					addCorner(wps, res, rightIx, right);
					apex = right;
					apexIx = rightIx;
					left = right = apex;
					leftIx = rightIx = apexIx;
					k = apexIx;
					continue;
				}
			}
		}
		// closing the funnel on the end point may have added it as a corner
		if (wps.size() > 1 && wps.get(wps.size() - 1).p.equals(end))
			wps.remove(wps.size() - 1);
		return wps;
	}

	private static void addCorner(List<TriPoint> wps, AStarSuccess res, int portal, Point3d p) {
		// This skips a repeated corner. The corner's triangle is the one its portal edge leads
		// from; portal 0, the start, maps to tris[0].
		if (!wps.get(wps.size() - 1).p.equals(p))
			wps.add(new TriPoint(res.tris.get(Math.max(0, portal - 1)), p));
	}

	/**
	 * Replaces each corner of the path (a mesh vertex) by a new point; a corner at the mesh
	 * boundary is moved the radius away from the vertex, to the outside of the turn, into the
	 * triangle that holds it there.
	 */
	private static void keepClear(Mesh mesh, List<TriPoint> wps, Point3d end, Map<Point3d, MeshVertex> vertOf,
			Set<MeshVertex> corners, double radius) {
		// The start waypoint is never moved.
		for (int i = 1; i < wps.size(); ++i) {
			Point3d p = wps.get(i).p;
			MeshVertex v = vertOf.get(p);
			if (v == null)
				continue;
			Point3d q = new Point3d(p);
			Point3d prev = wps.get(i - 1).p;
			Point3d next = i + 1 < wps.size() ? wps.get(i + 1).p : end;
			// Only boundary vertices are pushed off. Inner corners still get a fresh copy of their
			// point.
			if (radius > 0 && corners.contains(v)) {
				double ix = p.x - prev.x, iy = p.y - prev.y, il = Math.hypot(ix, iy);
				double ox = next.x - p.x, oy = next.y - p.y, ol = Math.hypot(ox, oy);
				if (il > 0 && ol > 0) {
					// The offset is unit in minus unit out, which points outside the turn. For in
					// (1,0), out (0,1) and radius 0.5, the point moves by about (0.354, -0.354).
					double dx = ix / il - ox / ol, dy = iy / il - oy / ol, dl = Math.hypot(dx, dy);
					// Going straight on gives d of about 0, and no offset is applied.
					if (dl > 1e-9) {
						q.x += radius * dx / dl;
						q.y += radius * dy / dl;
					}
				}
			}
			// The triangle is looked up again only when the point moved.
			wps.set(i, new TriPoint(q.equals(p) ? wps.get(i).tri : mesh.getTri(q), q));
		}
	}

	/** The end point a of edge a-b, moved toward b by the radius when a is a corner of the mesh. */
	private static Point3d shrink(MeshVertex a, MeshVertex b, Set<MeshVertex> corners, double radius) {
		Point3d p = new Point3d(a.p);
		if (radius > 0 && corners.contains(a)) {
			double len = a.p.distance(b.p);
			if (len > 0)
				p.interpolate(a.p, b.p, Math.min(radius, len / 2) / len);
		}
		return p;
	}

	private static Set<MeshVertex> getCornerVerts(Mesh mesh) {
		synchronized (s_cornerVerts) {
			Set<MeshVertex> set = s_cornerVerts.get(mesh);
			if (set == null) {
				set = Collections.newSetFromMap(new IdentityHashMap<>());
				for (Tri t : mesh.getTris()) {
					for (int i = 0; i < 3; ++i) {
						WingedEdge e = t.eu[i].wedge;
						// An edge with a missing side is on the boundary, and both its ends become
						// corners.
						if (e.t1 == null || e.t2 == null) {
							set.add(e.base.n1);
							set.add(e.base.n2);
						}
					}
				}
				s_cornerVerts.put(mesh, set);
			}
			return set;
		}
	}

	/** The z of (b - a) x (c - a): positive when c lies left of a->b. */
	private static double cross2D(Point3d a, Point3d b, Point3d c) {
		// For a=(0,0), b=(1,0), c=(0,1) the result is 1, so c lies left.
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	private static boolean same2D(Point3d a, Point3d b) {
		return a.x == b.x && a.y == b.y;
	}

	/** The length of the polyline through the points. */
	static double length(List<TriPoint> pts) {
		double len = 0;
		for (int i = 1; i < pts.size(); ++i)
			len += pts.get(i - 1).p.distance(pts.get(i).p);
		return len;
	}

	/** A search state: a triangle entered across an edge at a point. */
	private static class Node implements Comparable<Node> {
		final Tri tri;
		final WingedEdge via;
		final Node parent;
		final Point3d pos;
		final double g;
		final double f;
		final boolean done;

		Node(Tri tri, WingedEdge via, Node parent, Point3d pos, double g, double h, boolean done) {
			this.tri = tri;
			this.via = via;
			this.parent = parent;
			this.pos = pos;
			this.g = g;
			this.f = g + h;
			this.done = done;
		}

		@Override
		public int compareTo(Node o) {
			// Ties in f fall in no set order.
			return Double.compare(f, o.f);
		}
	}
}
