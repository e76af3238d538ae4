package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;

/**
 * Final seek of a path that leaves the model through an exit edge.
 */
public class ExitSeek extends WaypointSeek {
	/**
	 * The seek point is fixed when the seek is built; a later change to the exit's passable part
	 * is not seen.
	 */
	private static final long serialVersionUID = 1L;

	private final Mesh d_mesh;
	private final WingedEdge d_exit;
	private final double d_agentRadius;
	private final TriPoint d_seekPt;

	/**
	 * Seeks through the exit, starting from the last waypoint before it; the point sought is the
	 * point of the exit's passable part nearest to that waypoint.
	 */
	public ExitSeek(Mesh mesh, WingedEdge exit, TriPoint lastWaypoint, double agentRadius,
			Predicate<WingedEdge> edgeFilter) {
		super(lastWaypoint, edgeFilter);
		d_mesh = mesh;
		d_exit = exit;
		d_agentRadius = agentRadius;
		Point3d[] seg = mesh.getEdgeSegment(exit, lastWaypoint.p, agentRadius);
		// With no passable segment the seek point stays at the last waypoint. Otherwise the new
		// point keeps the waypoint's triangle, though it lies on the exit.
		d_seekPt = seg == null ? lastWaypoint
				: new TriPoint(lastWaypoint.tri, Inter3D.nearestPointOnLineSeg(seg[0], seg[1], lastWaypoint.p));
	}

	@Override
	public TriPoint getSeekPt() {
		return d_seekPt;
	}

	/** The exit's normal, pointing out of the model. */
	@Override
	public Vector3d getPredictDir() {
		// An exit has a triangle on one side only. That triangle is the inside, and the normal is
		// turned away from its center.
		Tri inside = d_exit.t1 != null ? d_exit.t1 : d_exit.t2;
		return edgeNormal(d_exit, inside == null ? null : inside.center, false);
	}

	/**
	 * The unit xy normal of edge, pointing toward ref when toward is set and away from it
	 * otherwise; null without ref.
	 */
	static Vector3d edgeNormal(WingedEdge edge, Point3d ref, boolean toward) {
		if (ref == null)
			return null;
		Point3d a = edge.p1(), b = edge.p2();
		// This is the edge direction turned a quarter turn counterclockwise: a=(0,0), b=(2,0)
		// gives (0,2), which becomes (0,1) once normalized.
		Vector3d n = new Vector3d(-(b.y - a.y), b.x - a.x, 0);
		// A zero-length edge has no normal.
		if (n.lengthSquared() == 0)
			return null;
		n.normalize();
		double side = n.x * (ref.x - a.x) + n.y * (ref.y - a.y);
		// Here n is negated when ref lies on its negative side and toward is set, or on its
		// non-negative side and toward is clear. A ref on the edge line counts as the positive
		// side.
		if ((side < 0) == toward)
			n.negate();
		return n;
	}
}
