package inferno.sim.path;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;

/**
 * Seek across a door, aiming at the passable segment of the door edge.
 */
public class DoorSeek extends WaypointSeek {
	private static final long serialVersionUID = 1L;

	private final WingedEdge d_door;
	private final Point3d[] d_doorSegment;
	private final TriPoint d_seekPt;

	/**
	 * Seeks through door within doorSegment, approaching from the given point in the triangle
	 * that joins the door to the next edge. The point sought is the point of the segment nearest
	 * to the approach point.
	 */
	public DoorSeek(WingedEdge door, Point3d[] doorSegment, TriPoint approach,
			Predicate<WingedEdge> edgeFilter) {
		super(approach, edgeFilter);
		d_door = door;
		d_doorSegment = doorSegment;
		// The tri is the approach triangle, even though the point lies on the door edge. Only the
		// first two points of doorSegment are used.
		d_seekPt = new TriPoint(approach.tri,
				Inter3D.nearestPointOnLineSeg(doorSegment[0], doorSegment[1], approach.p));
	}

	@Override
	public TriPoint getSeekPt() {
		return d_seekPt;
	}

	/** The door's normal, pointing into the triangle beyond the door. */
	@Override
	public Vector3d getPredictDir() {
		// The side is taken from the approach triangle's centre; null is passed when the triangle
		// is unknown.
		return ExitSeek.edgeNormal(d_door, d_seekPt.tri == null ? null : d_seekPt.tri.center, true);
	}
}
