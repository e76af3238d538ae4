package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.geom.WallSlider;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.Path;
import inferno.sim.path.WaypointSeek;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Filters;

/**
 * Seeks along the planner's path; a NaN arrival radius means seek without slowing to arrive. The
 * path is asked for again every second, on a new room and after a door crossing; the agent seeks
 * the furthest of the next waypoints it sees directly, and past the end when the path ends on a
 * door or exit so that the agent crosses it where the opening is nearest.
 */
public class Seek extends ASeek {
	private static final long serialVersionUID = 1L;
	/** Seconds between replans. */
	private static final double REPLAN_INTERVAL = 1.0;
	/** How far (m) past a final door or exit point the agent seeks. */
	private static final double CROSS_DIST = 1.0;

	private final IPathPlanner d_planner;
	private List<TriPoint> d_points;
	/** Length of the route on from the last waypoint to the goal. */
	private double d_beyond;
	private boolean d_crossEnd;
	private ANode d_room;
	private double d_nextPlanTime = Double.NEGATIVE_INFINITY;
	private PathFollow d_follow;

	/**
	 * @param kb knowledge base
	 * @param agent the seeking agent
	 * @param planner plans the path to seek along
	 * @param arrivalRadius radius within which the target counts as reached, NaN for no arrival
	 */
	public Seek(KB kb, OccAgent agent, IPathPlanner planner, double arrivalRadius) {
		super(kb, agent, arrivalRadius);
		d_planner = planner;
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
		Occupant occ = oa.getOcc();
		double now = kb.getCurrentSimTime();
		// Replans when nothing is planned yet, the interval has run out, or the room changed.
		if (d_points == null || now >= d_nextPlanTime || occ.curNode != d_room) {
			Path path = d_planner.getPath(kb, oa, d_points != null);
			// A missing or empty path means the agent is lost.
			if (path == null || path.getSeeks().isEmpty())
				throw new LostException();
			List<TriPoint> pts = new ArrayList<>();
			WaypointSeek last = null;
			for (WaypointSeek s : path.getSeeks()) {
				pts.add(s.getSeekPt());
				last = s;
			}
			d_points = pts;
			d_beyond = path.length(true) - path.length(false);
			// Only the kind of the final waypoint decides whether to seek past the end.
			d_crossEnd = last instanceof DoorSeek || last instanceof ExitSeek;
			d_room = occ.curNode;
			d_nextPlanTime = now + REPLAN_INTERVAL;
			// Dropped so getPathFollow builds one from the new points.
			d_follow = null;
		}
		// drop the waypoints already passed: those before a later one in plain view (not across a
		// blocked triangle), or one reached when the next lies straight ahead of it and is not in
		// plain view from the reached one either (from where it is, the body keeps to the reached
		// one rather than cut the corner)
		Mesh mesh = kb.getMesh();
		TriPoint loc = oa.getLoc();
		// An edge is open when neither side's triangle is blocked; a missing side counts as open.
		Predicate<WingedEdge> open = e -> (e.t1 == null || e.t1.blockCount == 0)
				&& (e.t2 == null || e.t2.blockCount == 0);
		int skip = 0;
		// Keeps the furthest visible index, so everything before it is dropped even if an earlier
		// point is hidden.
		for (int i = 1; i < d_points.size(); i++)
			if (!mesh.isPathObstructed(loc, d_points.get(i), oa.getRadius(), open))
				skip = i;
		if (skip == 0 && d_points.size() > 1
				&& InvSteerUtil.dist2d(loc.p, d_points.get(0).p) <= oa.getRadius()
				&& !mesh.isPathObstructed(loc, d_points.get(1), 0, open)
				&& mesh.isPathObstructed(d_points.get(0), d_points.get(1), oa.getRadius(), open))
			skip = 1;
		if (skip > 0) {
			// skip is at most size - 1, so at least one point always remains. The copy keeps only
			// the tail.
			d_points = new ArrayList<>(d_points.subList(skip, d_points.size()));
			d_follow = null;
		}
		Point3d target = d_points.get(0).p;
		// Seeks past the end only once the final point is the only one left.
		if (d_crossEnd && d_points.size() == 1)
			target = getCrossTarget(occ, target);
		return curveTo(kb, oa, target);
	}

	/**
	 * The point CROSS_DIST past the door or exit edge the path ends on: across it at the passable
	 * point nearest to the agent, so that agents spread over the width of the opening; an agent
	 * not yet in front of the opening first seeks the point a radius before it.
	 */
	private static Point3d getCrossTarget(Occupant occ, Point3d end) {
		WingedEdge edge = null;
		// An edge counts only if the end point lies within 1 mm of it.
		double best = 1e-3;
		for (WingedEdge e : occ.curNode.getDoorEdges()) {
			double d = InvSteerUtil.segDist2d(end, e.base.n1.p, e.base.n2.p);
			if (d < best) {
				best = d;
				edge = e;
			}
		}
		Point3d pos = occ.loc;
		// No door edge at the end: goes on past it along the agent-to-end line. An agent standing
		// on the end seeks the end itself.
		if (edge == null) {
			Vector3d d = new Vector3d(end.x - pos.x, end.y - pos.y, 0);
			double len = d.length();
			if (len < 1e-9)
				return end;
			d.scale(CROSS_DIST / len);
			return new Point3d(end.x + d.x, end.y + d.y, end.z);
		}
		Point3d a = edge.base.n1.p, b = edge.base.n2.p;
		double ex = b.x - a.x, ey = b.y - a.y;
		double len = Math.hypot(ex, ey);
		// t is the agent's projection on the edge: 0 at a, 1 at b.
		double t = ((pos.x - a.x) * ex + (pos.y - a.y) * ey) / (len * len);
		// Keeps a body radius from each end. With len 2 and radius 0.25, tc lies in [0.125,
		// 0.875]; when len <= 2*radius, m = 0.5 and tc is the middle.
		double m = Math.min(0.5, occ.radius / len);
		double tc = Math.max(m, Math.min(1 - m, t));
		double nx = -ey / len, ny = ex / len;
		// Flipped so the normal points away from the agent's side, so a positive d lies across the
		// opening.
		if (nx * (pos.x - a.x) + ny * (pos.y - a.y) > 0) {
			nx = -nx;
			ny = -ny;
		}
		// not yet in front of the opening: first to the point a body's radius before it (a body
		// as wide as the opening is never quite in front: it heads through the middle)
		double d = t == tc || m == 0.5 ? CROSS_DIST : -occ.radius;
		return new Point3d(a.x + tc * ex + nx * d, a.y + tc * ey + ny * d, a.z + tc * (b.z - a.z));
	}

	@Override
	public void doorCrossed(double lastSimTime, OccAgent oa, DoorQueue dq) {
		// Forces a replan on the next generateSeekCurve.
		d_nextPlanTime = Double.NEGATIVE_INFINITY;
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa) {
		// Built lazily and kept until the points change.
		if (d_follow == null && d_points != null)
			d_follow = new PathFollow(d_points, d_beyond);
		return d_follow;
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent oa) {
		return Double.POSITIVE_INFINITY;
	}

	/**
	 * The straight seek curve from the agent to target, with a wall slider against the walls the
	 * body touches (within 0.1 m) beside it; the slider treats a wall as its whole line, so a wall
	 * whose end is nearest is left to the wall cost.
	 */
	static SeekCurve curveTo(KB kb, OccAgent oa, Point3d target) {
		Occupant occ = oa.getOcc();
		Point3d pos = oa.getPos();
		List<WingedEdge> walls = new ArrayList<>();
		// Without a triangle, no walls are gathered and the slider gets none.
		if (occ.tri != null)
			for (Mesh.EdgeDist ed : kb.getMesh().getCloseBoundaries(occ.tri, pos, occ.curNode,
					oa.getRadius() + 0.1, Filters.acceptAll()))
				if (!ed.edge.isDoor() && !ed.edge.isExit() && isBeside(pos, ed.edge))
					walls.add(ed.edge);
		return new SeekCurve(new LineSeg3D(pos, target), new WallSlider(pos, Filters.acceptAll(), walls));
	}

	/** True if the point nearest to p on the wall lies strictly between its ends. */
	private static boolean isBeside(Point3d p, WingedEdge wall) {
		Point3d a = wall.base.n1.p, b = wall.base.n2.p;
		double ex = b.x - a.x, ey = b.y - a.y;
		double t = ((p.x - a.x) * ex + (p.y - a.y) * ey) / (ex * ex + ey * ey);
		return t > 0 && t < 1;
	}
}
