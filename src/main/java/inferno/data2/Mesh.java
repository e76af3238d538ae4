package inferno.data2;

import inferno.sim.path.PathChange;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.ITest;

/**
 * The navigation mesh of triangles that occupants walk on, built by MeshBuilder.finish. Searches
 * work in the xy-plane and follow the mesh from triangle to triangle, so floors above one another
 * do not mix.
 */
public class Mesh implements Serializable {
	private static final long serialVersionUID = 1L;

	/** How far (m) a point may lie above or below a triangle and still be on it. */
	private static final double s_zTol = 1.0;

	/** Relative tolerance of the point-in-triangle test of getTri. */
	private static final double s_containTol = 1e-9;

	/**
	 * One boundary edge near a query point together with its squared distance.
	 */
	public static class EdgeDist {
		/** The boundary edge. */
		public final WingedEdge edge;

		/** The squared distance (in the xy-plane) from the query point to the edge. */
		public final double distSq;

		EdgeDist(WingedEdge edge, double distSq) {
			this.edge = edge;
			this.distSq = distSq;
		}
	}

	/**
	 * The result of a shape sweep.
	 */
	public static class ShapeTrace {
		/** Where the swept shape ended. */
		public TriPoint loc;

		/** The boundary edge that stopped the sweep, or null. */
		public WingedEdge boundary;
	}

	/** Squared distance from a query (a point or a segment) to the segment a-b. */
	private interface DistSq {
		double to(Point3d a, Point3d b);
	}

	/** Where a walk along a segment ended. */
	private static class Walk {
		Tri tri;
		/** The edge that stopped the walk, or null when the end point was reached. */
		WingedEdge blockedBy;
		/** The segment parameter at which the walk was stopped. */
		double s = 1;
	}

	private final MeshVertex[] d_verts;

	private final WingedEdge[] d_edges;

	private final Tri[] d_tris;

	// a uniform grid over the xy-bounds; each cell lists the triangles whose boxes touch it
	private double d_gridX0, d_gridY0, d_cell;

	private int d_nx, d_ny;

	private int[][] d_cells;

	Mesh(MeshVertex[] verts, WingedEdge[] edges, Tri[] tris) {
		d_verts = verts;
		d_edges = edges;
		d_tris = tris;
		buildGrid();
	}

	private void buildGrid() {
		double x0 = Double.POSITIVE_INFINITY, y0 = x0, x1 = Double.NEGATIVE_INFINITY, y1 = x1;
		for (Tri t : d_tris)
			for (MeshVertex v : t.v) {
				x0 = Math.min(x0, v.p.x);
				y0 = Math.min(y0, v.p.y);
				x1 = Math.max(x1, v.p.x);
				y1 = Math.max(y1, v.p.y);
			}
		// With no triangles a unit box is used, which gives one 2 m cell, so getTri still finds a
		// cell and returns null.
		if (d_tris.length == 0) {
			x0 = y0 = 0;
			x1 = y1 = 1;
		}
		// The width and height are kept at least 1e-6 so a mesh that is flat along x or y still
		// yields a nonzero cell size and no division by zero.
		double w = Math.max(x1 - x0, 1e-6), h = Math.max(y1 - y0, 1e-6);
		// The cell edge is twice the side of a square holding one triangle's share of the bounds,
		// but never below a 512th of the longer side, which caps the grid near 513 cells a side.
		// For example, 100 by 50 m with 200 triangles gives sqrt(5000 / 200) * 2 = 10 m cells and
		// an 11 by 6 grid.
		d_cell = Math.max(Math.sqrt(w * h / Math.max(1, d_tris.length)) * 2, Math.max(w, h) / 512);
		d_gridX0 = x0;
		d_gridY0 = y0;
		d_nx = (int) (w / d_cell) + 1;
		d_ny = (int) (h / d_cell) + 1;
		List<List<Integer>> cells = new ArrayList<>(d_nx * d_ny);
		for (int i = 0; i < d_nx * d_ny; i++)
			cells.add(new ArrayList<>(4));
		for (Tri t : d_tris) {
			double tx0 = Math.min(t.v[0].p.x, Math.min(t.v[1].p.x, t.v[2].p.x));
			double tx1 = Math.max(t.v[0].p.x, Math.max(t.v[1].p.x, t.v[2].p.x));
			double ty0 = Math.min(t.v[0].p.y, Math.min(t.v[1].p.y, t.v[2].p.y));
			double ty1 = Math.max(t.v[0].p.y, Math.max(t.v[1].p.y, t.v[2].p.y));
			// A triangle is listed in every cell its box overlaps. cellX and cellY clamp to the
			// grid, so coordinates on or past the far bound land in the last cell.
			for (int ix = cellX(tx0); ix <= cellX(tx1); ix++)
				for (int iy = cellY(ty0); iy <= cellY(ty1); iy++)
					cells.get(iy * d_nx + ix).add(t.d_index);
		}
		d_cells = new int[cells.size()][];
		for (int i = 0; i < d_cells.length; i++)
			d_cells[i] = cells.get(i).stream().mapToInt(Integer::intValue).toArray();
	}

	private int cellX(double x) {
		return Math.max(0, Math.min(d_nx - 1, (int) Math.floor((x - d_gridX0) / d_cell)));
	}

	private int cellY(double y) {
		return Math.max(0, Math.min(d_ny - 1, (int) Math.floor((y - d_gridY0) / d_cell)));
	}

	/** All vertices, in the order of the [verts] section. */
	public MeshVertex[] getVerts() {
		return d_verts;
	}

	/** All edges. */
	public WingedEdge[] getEdges() {
		return d_edges;
	}

	/** All triangles in file order; indexes into this array are the triangle ids. */
	public Tri[] getTris() {
		return d_tris;
	}

	/**
	 * The triangle that contains p (seen from above), or null when p is not on the mesh. Of
	 * triangles on several floors the one nearest in height is taken, within 1 m.
	 */
	public Tri getTri(Point3d p) {
		double x = p.x - d_gridX0, y = p.y - d_gridY0;
		// Points more than about a cell outside the grid are rejected at once. Nearer ones use the
		// clamped cell, and contains2d decides.
		if (x < -d_cell || y < -d_cell || x > (d_nx + 1) * d_cell || y > (d_ny + 1) * d_cell)
			return null;
		Tri best = null;
		// Starting at s_zTol means a triangle more than 1 m above or below p is never chosen. On
		// equal height the later triangle in the cell list wins (<=).
		double bestDz = s_zTol;
		for (int i : d_cells[cellY(p.y) * d_nx + cellX(p.x)]) {
			Tri t = d_tris[i];
			// The tolerance scales with the cell size, so a point on a shared side counts as
			// inside both triangles.
			if (!t.contains2d(p, s_containTol * d_cell))
				continue;
			double dz = Math.abs(p.z - t.zAt(p.x, p.y));
			if (dz <= bestDz) {
				best = t;
				bestDz = dz;
			}
		}
		return best;
	}

	/** The triangles whose boxes pass the test and that the filter accepts, in mesh order. */
	public List<Tri> findTris(ITest<AABox> test, Predicate<? super Tri> filter) {
		List<Tri> found = new ArrayList<>();
		// Every triangle is tested with a fresh box; the grid is not used here.
		for (Tri t : d_tris)
			if (test.test(new AABox(t.v[0].p, t.v[1].p, t.v[2].p)).positive && filter.test(t))
				found.add(t);
		return found;
	}

	/**
	 * The boundary edges within radius of loc (in the xy-plane), each with its squared distance:
	 * the walls, and the edges the filter does not let an agent cross, searched across the mesh from
	 * tri (or from the triangle under loc when tri is null). Exits are openings, not boundaries.
	 */
	public List<Mesh.EdgeDist> getCloseBoundaries(Tri tri, Point3d loc, ANode node, double radius,
			Predicate<PathChange> pathChangeFilter) {
		Tri start = tri != null ? tri : getTri(loc);
		if (start == null)
			return new ArrayList<>();
		return nearBoundaries(start, (a, b) -> distSqPointSeg2d(loc, a, b), radius, pathChangeFilter, false);
	}

	/**
	 * The end points of the part of the edge, near nearPt, that an agent of that radius can pass
	 * (farther than the radius from every wall); null if no opening is wide enough.
	 */
	public Point3d[] getEdgeSegment(WingedEdge edge, Point3d nearPt, double agentRadius) {
		// The cache key is the exact radius passed to shrinkInternalEdgesFromBoundary. Any other
		// radius is computed on each call and not stored.
		double[] segs = edge.d_segs.get(agentRadius);
		if (segs == null)
			segs = passableParts(edge, agentRadius);
		if (segs.length == 0)
			return null;
		Point3d a = edge.base.n1.p, b = edge.base.n2.p;
		// With no near point the middle of the edge is used.
		double s = nearPt == null ? 0.5 : param2d(a, b, nearPt);
		int best = 0;
		double bestD = Double.POSITIVE_INFINITY;
		for (int i = 0; i < segs.length; i += 2) {
			// This is the distance in edge parameter from s to the interval, 0 inside it. On a tie
			// the first interval is kept.
			double d = s < segs[i] ? segs[i] - s : s > segs[i + 1] ? s - segs[i + 1] : 0;
			if (d < bestD) {
				bestD = d;
				best = i;
			}
		}
		Point3d p0 = new Point3d(), p1 = new Point3d();
		p0.interpolate(a, b, segs[best]);
		p1.interpolate(a, b, segs[best + 1]);
		return new Point3d[] { p0, p1 };
	}

	/** The triangle that has both edges as sides, or null when they share none. */
	public static Tri getSharedTri(WingedEdge e1, WingedEdge e2) {
		// The null checks stop two one-sided edges, whose t2 are both null, from matching.
		if (e1.t1 != null && (e1.t1 == e2.t1 || e1.t1 == e2.t2))
			return e1.t1;
		if (e1.t2 != null && (e1.t2 == e2.t1 || e1.t2 == e2.t2))
			return e1.t2;
		return null;
	}

	/**
	 * True if a wall, the edge of an exit or an edge the filter rejects blocks straight travel from
	 * one point to the other, or comes closer than width / 2 to the line (width 0 tests the line
	 * alone). A point off the mesh counts as obstructed.
	 */
	public boolean isPathObstructed(TriPoint from, TriPoint to, double width, Predicate<WingedEdge> edgeFilter) {
		Tri start = from.tri != null ? from.tri : getTri(from.p);
		if (start == null)
			return true;
		Predicate<PathChange> pass = pc -> edgeFilter.test(pc.edge);
		Walk w = walk(start, from.p, to.p, pass);
		if (w == null || w.blockedBy != null)
			return true;
		// The walk may end in a neighbour of to.tri when to.p lies on their shared side. That
		// counts as reached only if the point is in both triangles and their heights there differ
		// by at most 0.5 m.
		if (to.tri != null && w.tri != to.tri) {
			// ends on the shared side of the two, or on another floor
			double tol = s_containTol * d_cell;
			if (!to.tri.contains2d(to.p, tol) || !w.tri.contains2d(to.p, tol)
					|| Math.abs(w.tri.zAt(to.p.x, to.p.y) - to.tri.zAt(to.p.x, to.p.y)) > 0.5)
				return true;
		}
		if (width > 0) {
			DistSq d = (a, b) -> distSqSegSeg2d(from.p, to.p, a, b);
			// The corridor test finds walls within width / 2 of the whole segment, searched from
			// start across edges that pass accepts.
			return !nearBoundaries(start, d, width / 2, pass, false).isEmpty();
		}
		return false;
	}

	/**
	 * Works out, for each agent radius, which parts of each crossable edge an agent can pass: the
	 * parts farther than the radius from every wall. getEdgeSegment then uses them for that radius.
	 */
	public void shrinkInternalEdgesFromBoundary(List<Double> radii) {
		for (double r : radii)
			for (WingedEdge e : d_edges)
				if (e.t2 != null || e.isExit())
					e.d_segs.put(r, passableParts(e, r));
	}

	/**
	 * Sweeps shape from `from` along t times move and stops just before it first touches a wall,
	 * an exit edge or an edge the filter does not let it cross (the shape is taken as a disc of its
	 * enclosing radius). Null when `from` is not on the mesh.
	 */
	public Mesh.ShapeTrace traceMovingShape(TriPoint from, Vector3d move, Predicate<PathChange> filter, double t,
			IAgentBodyShape shape) {
		Tri start = from.tri != null ? from.tri : getTri(from.p);
		if (start == null)
			return null;
		double r = shape.getEnclosingRadius();
		Point3d p = from.p;
		// The sweep stays at the start height; only x and y move.
		Point3d q = new Point3d(p.x + move.x * t, p.y + move.y * t, p.z);
		double len = Math.hypot(q.x - p.x, q.y - p.y);

		ShapeTrace trace = new ShapeTrace();
		double sHit = 1;
		// Candidates are the blocking edges within r of the swept segment, with exits blocking
		// too. firstContact then gives the exact stop parameter.
		for (EdgeDist ed : nearBoundaries(start, (a, b) -> distSqSegSeg2d(p, q, a, b), r, filter, true)) {
			double s = firstContact(p, q, ed.edge.p1(), ed.edge.p2(), r);
			if (s < sHit) {
				sHit = s;
				trace.boundary = ed.edge;
			}
		}
		if (trace.boundary != null)
			sHit = Math.max(0, sHit - (len > 0 ? 1e-6 / len : 0));
		Point3d end = new Point3d(p.x + (q.x - p.x) * sHit, p.y + (q.y - p.y) * sHit, p.z);

		// The walk finds the triangle holding the end point and stops at the first edge the filter
		// or the mesh border does not let it cross.
		Walk w = walk(start, p, end, filter);
		if (w == null)
			return null;
		if (w.blockedBy != null) {
			// w.s is measured along p to end, and the same small back-off is applied.
			double s = Math.max(0, w.s - (len > 0 ? 1e-6 / len : 0));
			end.set(p.x + (end.x - p.x) * s, p.y + (end.y - p.y) * s, p.z);
			trace.boundary = w.blockedBy;
		}
		// The end takes the height of the triangle it lies in, so it sits on that floor.
		end.z = w.tri.zAt(end.x, end.y);
		trace.loc = new TriPoint(w.tri, end);
		return trace;
	}

	/**
	 * The boundary edges whose squared distance to a query is at most radius squared, found by
	 * spreading from start across edges that an agent may cross. An edge blocks when the filter
	 * (if any) rejects crossing it, when it is a wall, or, with exitsBlock, when it is an exit.
	 */
	private static List<EdgeDist> nearBoundaries(Tri start, DistSq dist, double radius, Predicate<PathChange> filter,
			boolean exitsBlock) {
		double r2 = radius * radius;
		List<EdgeDist> found = new ArrayList<>();
		// A side reached from both triangles is judged only from the first, so a crossed edge is
		// not reported again from beyond.
		Set<WingedEdge> seenEdges = new HashSet<>();
		Set<Tri> seen = new HashSet<>();
		ArrayDeque<Tri> todo = new ArrayDeque<>();
		todo.add(start);
		seen.add(start);
		while (!todo.isEmpty()) {
			Tri cur = todo.poll();
			for (WingedEdgeUse eu : cur.eu) {
				WingedEdge e = eu.wedge;
				double d = dist.to(e.p1(), e.p2());
				// judged once, from the side first reached: an edge crossed is no boundary seen from beyond
				if (d > r2 || !seenEdges.add(e))
					continue;
				Tri other = e.otherTri(cur);
				// An edge with no triangle beyond blocks unless it is an exit and exits do not
				// block. A shared edge blocks only when a filter rejects it.
				boolean blocks = other == null ? (exitsBlock || !e.isExit())
						: filter != null && !filter.test(new PathChange(cur, e));
				if (blocks)
					found.add(new EdgeDist(e, d));
				else if (other != null && seen.add(other))
					todo.add(other);
			}
		}
		return found;
	}

	/**
	 * Walks from p (in start) toward q across the triangles, crossing only edges pass accepts. Null
	 * when the walk gets lost.
	 */
	private Walk walk(Tri start, Point3d p, Point3d q, Predicate<PathChange> pass) {
		Walk w = new Walk();
		Tri cur = start;
		WingedEdge prev = null;
		// The cap bounds the walk when degenerate geometry makes it cycle; running out returns
		// null.
		for (int iter = 0; iter <= d_tris.length + 2; iter++) {
			// The sign normalises winding, so inside reads as positive for clockwise and
			// counter-clockwise triangles alike.
			double sign = Math.signum(cross2d(cur.v[0].p, cur.v[1].p, cur.v[2].p));
			WingedEdge exit = null;
			double exitS = Double.POSITIVE_INFINITY;
			for (int i = 0; i < 3; i++) {
				WingedEdge e = cur.eu[i].wedge;
				// Skipping the edge just crossed stops the walk from stepping straight back.
				if (e == prev)
					continue;
				Point3d a = cur.v[i].p, b = cur.v[(i + 1) % 3].p;
				double len = Math.hypot(b.x - a.x, b.y - a.y);
				// oq is the signed distance of q from the side's line, negative beyond it. The
				// 1e-12 slack keeps a q lying on the line inside.
				double oq = sign * cross2d(a, b, q) / len;
				if (oq >= -1e-12)
					continue;
				double op = sign * cross2d(a, b, p) / len;
				// s is where p to q crosses the line. When p is already on or past it, s is 0. For
				// example, op = 0.3 and oq = -0.1 give s = 0.75.
				double s = op <= 0 ? 0 : op / (op - oq);
				// The smallest s is the side the segment leaves through first.
				if (s < exitS) {
					exitS = s;
					exit = e;
				}
			}
			if (exit == null) {
				w.tri = cur;
				return w;
			}
			Tri next = exit.otherTri(cur);
			if (next == null || (pass != null && !pass.test(new PathChange(cur, exit)))) {
				w.tri = cur;
				w.blockedBy = exit;
				w.s = exitS;
				return w;
			}
			prev = exit;
			cur = next;
		}
		return null;
	}

	/** The passable parts of the edge for an agent of radius r, as parameter pairs along n1 to n2. */
	private static double[] passableParts(WingedEdge edge, double r) {
		Point3d a = edge.p1(), b = edge.p2();
		List<double[]> cuts = new ArrayList<>();
		// Walls near the edge are searched from t1 with no filter. The edge itself is skipped,
		// since an exit edge is a boundary too.
		for (EdgeDist wall : nearBoundaries(edge.t1, (c, d) -> distSqSegSeg2d(a, b, c, d), r, null, false)) {
			if (wall.edge == edge)
				continue;
			Point3d c = wall.edge.p1(), d = wall.edge.p2();
			// The squared distance from a point moving along the edge to a segment is convex, so
			// the ternary search finds its minimum.
			double sMin = minimize(s -> distSqPointSeg2d(lerp(a, b, s), c, d));
			double r2 = r * r;
			if (distSqPointSeg2d(lerp(a, b, sMin), c, d) >= r2)
				continue;
			// lo is where the edge enters the wall's radius and hi is where it leaves it again;
			// the interval between them is cut.
			double lo = bisect(s -> distSqPointSeg2d(lerp(a, b, s), c, d) >= r2, 0, sMin);
			double hi = bisect(s -> distSqPointSeg2d(lerp(a, b, s), c, d) < r2, sMin, 1);
			cuts.add(new double[] { lo, hi });
		}
		// Cuts are sorted by start so that one sweep with max on the end merges overlaps.
		Collections.sort(cuts, (x, y) -> Double.compare(x[0], y[0]));
		// Gaps shorter than 1e-9 m are dropped; on a 2 m edge that is 5e-10 in parameter.
		double minLen = 1e-9 / Math.max(1e-12, Math.hypot(b.x - a.x, b.y - a.y));
		List<Double> parts = new ArrayList<>();
		double s = 0;
		for (double[] cut : cuts) {
			if (cut[0] - s > minLen) {
				parts.add(s);
				parts.add(cut[0]);
			}
			s = Math.max(s, cut[1]);
		}
		if (1 - s > minLen) {
			parts.add(s);
			parts.add(1.0);
		}
		return parts.stream().mapToDouble(Double::doubleValue).toArray();
	}

	/**
	 * The first segment parameter at which a disc of radius r moving from p to q touches the
	 * segment c-d; 1 or more when it never does. A disc that already touches it and moves away is
	 * not stopped.
	 */
	private static double firstContact(Point3d p, Point3d q, Point3d c, Point3d d, double r) {
		double r2 = r * r;
		java.util.function.DoubleUnaryOperator f = s -> distSqPointSeg2d(lerp(p, q, s), c, d);
		// When already touching, the disc stops at 0 only if the first small step brings it
		// closer; otherwise 2 means no stop.
		if (f.applyAsDouble(0) <= r2)
			return f.applyAsDouble(1e-6) < f.applyAsDouble(0) ? 0 : 2;
		double sMin = minimize(f);
		if (f.applyAsDouble(sMin) > r2)
			return 2;
		// This is the first parameter at which the distance falls to r.
		return bisect(s -> f.applyAsDouble(s) > r2, 0, sMin);
	}

	/** The minimum of a convex function over [0, 1] (ternary search). */
	private static double minimize(java.util.function.DoubleUnaryOperator f) {
		double lo = 0, hi = 1;
		// 80 steps shrink the interval by (2/3)^80, about 8e-15.
		for (int i = 0; i < 80; i++) {
			double m1 = lo + (hi - lo) / 3, m2 = hi - (hi - lo) / 3;
			if (f.applyAsDouble(m1) <= f.applyAsDouble(m2))
				hi = m2;
			else
				lo = m1;
		}
		return (lo + hi) / 2;
	}

	/**
	 * The point in [lo, hi] where test stops holding, given that it holds at lo (or before) and not
	 * at hi (or after); lo itself when it fails there already, hi when it holds there.
	 */
	private static double bisect(java.util.function.DoublePredicate test, double lo, double hi) {
		if (!test.test(lo))
			return lo;
		if (test.test(hi))
			return hi;
		// 60 halvings leave an interval of about 1e-18 on [0, 1].
		for (int i = 0; i < 60; i++) {
			double m = (lo + hi) / 2;
			if (test.test(m))
				lo = m;
			else
				hi = m;
		}
		return (lo + hi) / 2;
	}

	private static Point3d lerp(Point3d a, Point3d b, double s) {
		return new Point3d(a.x + (b.x - a.x) * s, a.y + (b.y - a.y) * s, a.z + (b.z - a.z) * s);
	}

	/** Twice the signed area of a, b, p in the xy-plane; > 0 when p lies left of a to b. */
	static double cross2d(Point3d a, Point3d b, Point3d p) {
		return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
	}

	/** The parameter of the point of segment a-b nearest to p, in the xy-plane. */
	private static double param2d(Point3d a, Point3d b, Point3d p) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double l2 = dx * dx + dy * dy;
		if (l2 == 0)
			return 0;
		return Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / l2));
	}

	/** Squared xy-distance from p to segment a-b. */
	static double distSqPointSeg2d(Point3d p, Point3d a, Point3d b) {
		double s = param2d(a, b, p);
		double x = a.x + (b.x - a.x) * s - p.x, y = a.y + (b.y - a.y) * s - p.y;
		return x * x + y * y;
	}

	/** Squared xy-distance between segments a-b and c-d. */
	private static double distSqSegSeg2d(Point3d a, Point3d b, Point3d c, Point3d d) {
		double d1 = cross2d(a, b, c), d2 = cross2d(a, b, d), d3 = cross2d(c, d, a), d4 = cross2d(c, d, b);
		// Only a proper crossing returns 0 here. A touching or collinear pair gets 0 from the
		// endpoint distances below.
		if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0)))
			return 0;
		return Math.min(Math.min(distSqPointSeg2d(a, c, d), distSqPointSeg2d(b, c, d)),
				Math.min(distSqPointSeg2d(c, a, b), distSqPointSeg2d(d, a, b)));
	}

	// The triangles on each side of an edge are written as indexes so that writing a triangle does
	// not recurse through all its neighbours.
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// -1 marks a side with no triangle. Other values are positions in d_tris, which equal
		// d_index.
		int[] sides = new int[d_edges.length * 2];
		for (int i = 0; i < d_edges.length; i++) {
			sides[2 * i] = d_edges[i].t1 == null ? -1 : d_edges[i].t1.d_index;
			sides[2 * i + 1] = d_edges[i].t2 == null ? -1 : d_edges[i].t2.d_index;
		}
		out.writeObject(sides);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int[] sides = (int[]) in.readObject();
		// defaultReadObject has restored d_tris and d_edges, so the indexes can be resolved.
		for (int i = 0; i < d_edges.length; i++) {
			d_edges[i].t1 = sides[2 * i] < 0 ? null : d_tris[sides[2 * i]];
			d_edges[i].t2 = sides[2 * i + 1] < 0 ? null : d_tris[sides[2 * i + 1]];
		}
	}
}
