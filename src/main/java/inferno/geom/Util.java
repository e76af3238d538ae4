package inferno.geom;

import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.LostException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;

/**
 * Small geometry helpers of the simulator.
 */
public class Util {

	/**
	 * The unsigned angle in [0, PI] between the xy projections of a and b.
	 */
	public static double angle2d(Vector3d a, Vector3d b) {
		// atan2 of the xy cross and dot products gives the signed angle in (-PI, PI]; abs makes it
		// unsigned, and z is ignored. Example: a=(1,0), b=(0,-1) gives atan2(-1, 0) = -PI/2, so
		// PI/2.
		return Math.abs(Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y));
	}

	/**
	 * True if c contains any of items.
	 */
	public static boolean containsAny(Collection<?> c, Collection<?> items) {
		for (Object o : items)
			if (c.contains(o))
				return true;
		return false;
	}

	/**
	 * The distance between a and b in the xy-plane.
	 */
	public static double dist2d(Point3d a, Point3d b) {
		return Math.hypot(a.x - b.x, a.y - b.y);
	}

	/**
	 * The dot product of the xy parts of a and b.
	 */
	public static double dot2d(Vector3d a, Vector3d b) {
		return a.x * b.x + a.y * b.y;
	}

	/**
	 * A seek curve along seg, which starts at the agent, clipped where it would leave the mesh or
	 * cross an edge edgeFilter rejects; its wall slider holds the edge that clipped it.
	 * The flag is kept for the callers and does not change the result.
	 */
	public static SeekCurve generateSeekCurve(KB kb, OccAgent agent, LineSeg3D seg, boolean flag,
		Predicate<WingedEdge> edgeFilter) throws LostException {
		TriPoint start = agent.getLoc();
		// The walk below starts from this triangle, so an agent without a location or triangle
		// cannot be placed.
		if (start == null || start.tri == null)
			throw new LostException();
		// The end is the agent's position plus the tangent at t=0; seg's own end point is not
		// used.
		Vector3d move = seg.getTangent(0);
		Point3d end = new Point3d(start.p);
		end.add(move);
		List<WingedEdge> walls = new ArrayList<>(1);
		Tri tri = start.tri;
		WingedEdge prev = null;
		// walk the triangles the segment passes through
		for (int guard = 0; guard < 10000; ++guard) {
			WingedEdge out = null;
			double outT = Double.POSITIVE_INFINITY;
			for (int i = 0; i < 3; ++i) {
				WingedEdge e = tri.eu[i].wedge;
				// Skipping the edge just crossed keeps the walk from stepping back into the
				// previous triangle.
				if (e == prev)
					continue;
				// only an edge the segment leaves the triangle through
				if (side(e.p1(), e.p2(), end) * side(e.p1(), e.p2(), tri.center) > 0)
					continue;
				// Of the leaving edges, the nearest crossing along start-end wins; the -1 for
				// parallel or missed edges fails t >= 0.
				double t = segEdgeParam(start.p, end, e.p1(), e.p2());
				if (t >= 0 && t <= 1 && t < outT) {
					outT = t;
					out = e;
				}
			}
			if (out == null)
				break; // the end lies in this triangle
			// The next triangle is whichever of t1 and t2 is not the current one.
			Tri next = out.t1 == tri ? out.t2 : out.t1;
			if (next == null || out.isBoundary() || !edgeFilter.test(out)) {
				// The end moves to the crossing. Example: start (0,0), end (10,0), outT 0.4 gives
				// end (4,0).
				end.interpolate(start.p, end, outT);
				walls.add(out);
				break;
			}
			prev = out;
			tri = next;
		}
		// walls is empty when nothing clipped the curve; the slider keeps start.p itself.
		return new SeekCurve(new LineSeg3D(start.p, end),
				new WallSlider(start.p, PathFilters.filterEdges(edgeFilter), walls));
	}

	private static double side(Point3d a, Point3d b, Point3d p) {
		// Twice the signed area of a, b, p in the xy-plane: positive when p is left of a->b.
		// Example: a=(0,0), b=(1,0), p=(0,1) gives 1.
		return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
	}

	/** The parameter along a-b where it crosses the segment c-d in the xy-plane, or -1. */
	private static double segEdgeParam(Point3d a, Point3d b, Point3d c, Point3d d) {
		double rx = b.x - a.x, ry = b.y - a.y, sx = d.x - c.x, sy = d.y - c.y;
		// Solves a + t*r = c + u*s; den is 0 for parallel lines.
		double den = rx * sy - ry * sx;
		if (den == 0)
			return -1;
		double t = ((c.x - a.x) * sy - (c.y - a.y) * sx) / den;
		double u = ((c.x - a.x) * ry - (c.y - a.y) * rx) / den;
		// u in [0,1] means the crossing lies on c-d; t is returned unbounded. Example: a=(0,0),
		// b=(2,0), c=(1,-1), d=(1,1) gives den 4, t 0.5, u 0.5.
		return (u >= 0 && u <= 1) ? t : -1;
	}

	/**
	 * True if no component of v is NaN or infinite.
	 */
	public static boolean isValid(Vector3d v) {
		return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	/**
	 * Normalizes v in place unless its length is within tol of zero.
	 */
	public static void safeNormalize(Vector3d v, double tol) {
		double len = v.length();
		// A vector no longer than tol, including zero, is left unchanged, so there is no division
		// by zero.
		if (len > tol)
			v.scale(1.0 / len);
	}
}
