package inferno.sim.steering;

import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Follows a planned path through the mesh, stage by stage; other agents read it to predict where an
 * agent is heading. A stage is one waypoint; the last waypoint is the end of the path.
 */
public class PathFollow implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Tolerance of the 2-D mesh tests (m). */
	private static final double EPS = 1e-9;

	/**
	 * Own copy of the waypoints. Every Stage reads this same list, so it must not change after
	 * construction.
	 */
	private final List<TriPoint> d_points;
	private final List<Stage> d_stages = new ArrayList<>();
	/** Length of the route beyond the last waypoint to the goal. */
	private final double d_beyond;
	/**
	 * Index of the waypoint being sought. It reaches d_points.size() once the whole path is
	 * walked, so readers clamp it to the last index.
	 */
	private int d_ix = 0;

	/**
	 * @param points the waypoints to walk through, the end of the path last (at least one); a path
	 *        that ends on a door or exit edge goes on across it
	 */
	public PathFollow(List<TriPoint> points) {
		this(points, 0);
	}

	/**
	 * @param points as above
	 * @param beyond the length of the route from the last waypoint on to the goal
	 */
	public PathFollow(List<TriPoint> points, double beyond) {
		d_points = new ArrayList<>(points);
		d_beyond = beyond;
		for (int i = 0; i < d_points.size(); i++)
			d_stages.add(new Stage(d_points, i));
	}

	/**
	 * The current stage of the path.
	 */
	public IPathSeek getSeek() {
		// The clamp keeps the last stage current after the end is passed. An empty path would
		// throw here.
		return d_stages.get(Math.min(d_ix, d_points.size() - 1));
	}

	/**
	 * The next stage of the path (the same stage at the end of the path).
	 */
	public IPathSeek getNextSeek() {
		return d_stages.get(Math.min(d_ix + 1, d_points.size() - 1));
	}

	/**
	 * The next point to seek.
	 */
	public TriPoint getNextSeekPt() {
		return d_points.get(Math.min(d_ix, d_points.size() - 1));
	}

	/**
	 * Appends to out the points passed when walking time seconds along the path from from (at least
	 * one point), at the fastest speed in use now.
	 */
	public void getSeekPoints(KB kb, Point3d from, double time, boolean flagA, boolean flagB,
			List<Point3d> out) {
		out.add(new Point3d(from));
		// Distance budget at the top speed; for example, 2 s at 1.5 m/s gives 3 m. If the path is
		// shorter, the last waypoint ends the list.
		double left = time * kb.getMaxInUseVel();
		Point3d p = from;
		for (int i = d_ix; i < d_points.size() && left > 0; i++) {
			Point3d q = d_points.get(i).p;
			double d = p.distance(q);
			// left is positive here, so d is positive too and the fraction lies in (0, 1].
			if (d >= left) {
				out.add(lerp(p, q, left / d));
				return;
			}
			out.add(new Point3d(q));
			left -= d;
			p = q;
		}
	}

	/**
	 * The path length the agent still has to travel along this path; with toGoal, on to its goal.
	 */
	public double getRemainingDistance(OccAgent agent, boolean toGoal) {
		// Distances here are 3-D, whereas walkPath measures only horizontally.
		double sum = toGoal ? d_beyond : 0;
		Point3d p = agent.getPos();
		for (int i = d_ix; i < d_points.size(); i++) {
			sum += p.distance(d_points.get(i).p);
			p = d_points.get(i).p;
		}
		return sum;
	}

	/**
	 * True if the path ends within dist of its destination from the agent's progress.
	 */
	public boolean isCloseToDestination(OccAgent agent, double dist) {
		return getRemainingDistance(agent, true) <= dist;
	}

	private static double dist2d(Point3d a, Point3d b) {
		return Math.hypot(b.x - a.x, b.y - a.y);
	}

	/**
	 * Walks the agent's location dist metres (horizontal) along the path through the mesh. It stops early at the
	 * first door or wall edge met (the caller queues at a door), and at the end of the path, where a
	 * path ending on a door edge reports that door.
	 */
	public Walk advance(TriPoint from, double dist) {
		return walkPath(from, dist, true);
	}

	/** The first door edge ahead on the rest of the path, or null; the path is not advanced. */
	public Walk peekDoor(TriPoint from) {
		// An unlimited budget walks to the first stopping edge or the end. A wall stop gives null.
		Walk w = walkPath(from, Double.POSITIVE_INFINITY, false);
		return w.edge != null && isDoorEdge(w.edge) ? w : null;
	}

	private Walk walkPath(TriPoint from, double dist, boolean advance) {
		Point3d p = from.p;
		Tri tri = from.tri;
		double moved = 0;
		// Works on a local index; d_ix is written only when advance is set, so peekDoor leaves the
		// follower as it was.
		int ix = d_ix;
		// waypoints where the agent already stands are passed
		while (ix < d_points.size() && dist2d(p, d_points.get(ix).p) < EPS)
			ix++;
		// The EPS slack keeps rounding in moved from starting a zero-length walk.
		while (ix < d_points.size() && moved < dist - EPS) {
			Point3d target = d_points.get(ix).p;
			double seg = dist2d(p, target);
			double left = dist - moved;
			// Partial segment: with 0.5 m left on a 2 m segment, the destination is a quarter of
			// the way along.
			Point3d dest = seg <= left ? target : lerp(p, target, left / seg);
			Walk w = walk(tri, p, dest);
			// Counts the horizontal distance actually covered, which is less than planned when
			// walk stops at an edge.
			moved += dist2d(p, w.loc.p);
			p = w.loc.p;
			tri = w.loc.tri;
			if (w.edge != null) {
				if (advance)
					d_ix = ix;
				return new Walk(w.loc, w.edge, w.next, moved);
			}
			// A waypoint is passed only when it was reached, not when the budget ran out partway.
			if (seg <= left)
				ix++;
		}
		if (advance)
			d_ix = ix;
		// Only at the end of the path, a final waypoint on a door edge reports that door, so the
		// path goes on across it.
		if (ix >= d_points.size() && tri != null) {
			Walk door = doorEdgeAt(tri, p);
			if (door != null)
				return new Walk(door.loc, door.edge, door.next, moved);
		}
		return new Walk(new TriPoint(tri, p), null, null, moved);
	}

	/**
	 * The door edge that p lies on, among the edges of tri and of its neighbours, with the triangle
	 * on this side of it; null when there is none.
	 */
	private static Walk doorEdgeAt(Tri tri, Point3d p) {
		List<Tri> tris = new ArrayList<>();
		tris.add(tri);
		// p may sit on an edge shared with a neighbour, so neighbours across non-door edges are
		// searched too.
		for (int i = 0; i < tri.eu.length; i++) {
			WingedEdge e = tri.eu[i].wedge;
			Tri nb = e.t1 == tri ? e.t2 : e.t1;
			if (nb != null && !isDoorEdge(e))
				tris.add(nb);
		}
		for (Tri t : tris)
			for (int i = 0; i < t.eu.length; i++) {
				WingedEdge e = t.eu[i].wedge;
				// A squared tolerance of 1e-8 is a distance of 1e-4 m.
				if (isDoorEdge(e) && distSqToSeg2d(p, e.p1(), e.p2()) < 1e-8)
					return new Walk(new TriPoint(t, p), e, e.t1 == t ? e.t2 : e.t1, 0);
			}
		return null;
	}

	private static double distSqToSeg2d(Point3d p, Point3d a, Point3d b) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double len = dx * dx + dy * dy;
		// A zero-length edge measures the distance to a.
		double s = len > 0 ? ((p.x - a.x) * dx + (p.y - a.y) * dy) / len : 0;
		s = Math.max(0, Math.min(1, s));
		double ex = a.x + s * dx - p.x, ey = a.y + s * dy - p.y;
		return ex * ex + ey * ey;
	}

	private static Point3d lerp(Point3d a, Point3d b, double s) {
		Point3d r = new Point3d();
		r.interpolate(a, b, s);
		return r;
	}

	/**
	 * The result of a walk over the mesh: where it ended, and the door or wall edge that stopped it
	 * (null when it reached its end) with the triangle beyond that edge (null for a wall or exit).
	 */
	public static class Walk {
		public final TriPoint loc;
		public final WingedEdge edge;
		public final Tri next;
		public final double dist;

		public Walk(TriPoint loc, WingedEdge edge, Tri next, double dist) {
			this.loc = loc;
			this.edge = edge;
			this.next = next;
			this.dist = dist;
		}
	}

	/** True for an edge of a door node. */
	public static boolean isDoorEdge(WingedEdge e) {
		return e.data != null && e.data.node != null && e.data.node.isDoor();
	}

	/**
	 * Walks the straight line a to b from triangle start across the mesh (2-D), stopping at the
	 * first door edge or boundary edge it would cross; the edge of a blocked triangle is a wall.
	 */
	public static Walk walk(Tri start, Point3d a, Point3d b) {
		Tri tri = start;
		WingedEdge entered = null;
		double sPrev = 0;
		// The step cap ends a walk that never settles. The result is then the start point, unmoved
		// and with no edge.
		for (int n = 0; tri != null && n < 100000; n++) {
			if (inside(tri, b))
				return new Walk(new TriPoint(tri, new Point3d(b)), null, null, 0);
			WingedEdge exit = null;
			double sExit = -1;
			for (int i = 0; i < tri.eu.length; i++) {
				WingedEdge e = tri.eu[i].wedge;
				// Skipping the edge just crossed stops its crossing at sPrev from being found
				// again.
				if (e == entered)
					continue;
				double s = intersect(a, b, e.p1(), e.p2());
				// Takes the crossing furthest along a-b that is not behind the last one. The slack
				// absorbs rounding at shared vertices.
				if (s >= sPrev - 1e-7 && s > sExit) {
					sExit = s;
					exit = e;
				}
			}
			// No crossing ahead: b is treated as reached in this triangle.
			if (exit == null)
				return new Walk(new TriPoint(tri, new Point3d(b)), null, null, 0);
			Tri next = exit.t1 == tri ? exit.t2 : exit.t1;
			if (next == null || next.blockCount > 0 || isDoorEdge(exit)) {
				// stop a hair before the edge so the point stays in this triangle
				double len = a.distance(b);
				// Backs off 1e-6 m along a-b. Dividing by len turns metres into the parameter; for
				// a 2 m line that is 5e-7.
				double s = len > 0 ? Math.max(0, sExit - 1e-6 / len) : 0;
				return new Walk(new TriPoint(tri, lerp(a, b, Math.min(1, s))), exit, next, 0);
			}
			entered = exit;
			sPrev = sExit;
			tri = next;
		}
		return new Walk(new TriPoint(start, new Point3d(a)), null, null, 0);
	}

	/** 2-D point-in-triangle test with a small tolerance. */
	private static boolean inside(Tri tri, Point3d p) {
		Point3d v0 = tri.v[0].p, v1 = tri.v[1].p, v2 = tri.v[2].p;
		double d0 = cross(v0, v1, p), d1 = cross(v1, v2, p), d2 = cross(v2, v0, p);
		double tol = 1e-9;
		boolean neg = d0 < -tol || d1 < -tol || d2 < -tol;
		boolean pos = d0 > tol || d1 > tol || d2 > tol;
		// The point is inside unless the signs disagree, so either winding works and points on an
		// edge count as inside.
		return !(neg && pos);
	}

	private static double cross(Point3d a, Point3d b, Point3d p) {
		return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
	}

	/** Parameter along a-b of its 2-D crossing with segment p-q, or -1 when they do not cross. */
	private static double intersect(Point3d a, Point3d b, Point3d p, Point3d q) {
		double dx = b.x - a.x, dy = b.y - a.y, ex = q.x - p.x, ey = q.y - p.y;
		double den = dx * ey - dy * ex;
		// Parallel or degenerate lines have no crossing.
		if (Math.abs(den) < 1e-14)
			return -1;
		double fx = p.x - a.x, fy = p.y - a.y;
		double s = (fx * ey - fy * ex) / den;
		double u = (fx * dy - fy * dx) / den;
		// s has no lower bound here; walk drops crossings behind sPrev itself.
		if (u < -1e-9 || u > 1 + 1e-9 || s > 1 + 1e-9)
			return -1;
		return s;
	}

	/** One waypoint of the path as a seek stage. */
	private static class Stage implements IPathSeek, Serializable {
		private static final long serialVersionUID = 1L;
		private final List<TriPoint> d_pts;
		private final int d_i;

		Stage(List<TriPoint> pts, int i) {
			d_pts = pts;
			d_i = i;
		}

		/** The direction from the waypoint before to this one, or null for the first. */
		@Override
		public Vector3d getPredictDir() {
			if (d_i <= 0)
				return null;
			Point3d a = d_pts.get(d_i - 1).p, b = d_pts.get(d_i).p;
			Vector3d d = new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
			// A repeated waypoint gives no direction.
			if (d.length() < EPS)
				return null;
			d.normalize();
			return d;
		}

		@Override
		public TriPoint getSeekPt() {
			return d_pts.get(d_i);
		}
	}
}
