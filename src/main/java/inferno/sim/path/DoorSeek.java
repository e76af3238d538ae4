package inferno.sim.path;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.function.Predicate;

import javax.vecmath.Point3d;

/**
 * Seek across a door, aiming at the passable segment of the door edge.
 */
public class DoorSeek extends WaypointSeek {
	private static final long serialVersionUID = 1L;

	private final WingedEdge d_door;
	private final Point3d[] d_doorSegment;

	/**
	 * Seeks through door within doorSegment, approaching from the given point in the triangle
	 * that joins the door to the next edge.
	 */
	public DoorSeek(WingedEdge door, Point3d[] doorSegment, TriPoint approach,
			Predicate<WingedEdge> edgeFilter) {
		super(approach, edgeFilter);
		d_door = door;
		d_doorSegment = doorSegment;
	}
}
