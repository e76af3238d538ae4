package inferno.data2;

import inferno.sim.DoorQueue;

import java.io.Serializable;
import java.util.TreeMap;

import javax.vecmath.Point3d;

/**
 * A mesh edge with the triangles on both sides (t1, t2); door edges and boundary edges are
 * WingedEdges. t1 is never null and lies to the left of base.n1 to base.n2 (seen from above);
 * t2 is null when nothing of the mesh lies beyond the edge. An inner door edge has t1 in the door's
 * first room, so POSITIVE crosses into t1.
 */
public class WingedEdge implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The underlying geometric edge. */
	public final MeshEdge base;

	/** The edge's data; for a door edge, its door node. Never null. */
	public final EdgeData data = new EdgeData();

	/** The triangle on the positive side (left of n1 to n2). */
	public transient Tri t1;

	/** The triangle on the negative side, or null. */
	public transient Tri t2;

	/** Passable parts of the edge per agent radius, as parameter pairs along n1 to n2. */
	final TreeMap<Double, double[]> d_segs = new TreeMap<>();

	WingedEdge(MeshEdge base, Tri t1, Tri t2) {
		this.base = base;
		this.t1 = t1;
		this.t2 = t2;
	}

	/** The first end point. */
	public Point3d p1() {
		return base.n1.p;
	}

	/** The second end point. */
	public Point3d p2() {
		return base.n2.p;
	}

	/** The triangle across this edge from t, or null when there is none. */
	public Tri otherTri(Tri t) {
		// A t that is neither side returns t1. The result is null beyond exits and walls.
		return t == t1 ? t2 : t1;
	}

	/** True when the edge is a wall: nothing lies beyond it and it is not an exit. */
	public boolean isBoundary() {
		// An exit also has t2 null, but it is not counted as a wall.
		return t2 == null && !data.exit;
	}

	/** True if the edge is a door edge. */
	public boolean isDoor() {
		return data.node != null;
	}

	/** True for an exit door edge (only one side inside the model). */
	public boolean isExit() {
		return data.exit;
	}

	/** The queue of the door on this edge; null when it is not a door or has no queue. */
	public DoorQueue getDoorQueue() {
		return data.node == null ? null : data.node.doorQueue;
	}

	/** The node on one side. */
	public ANode getNode1() {
		return t1 == null ? null : t1.node;
	}

	/** The node on the other side; null beyond an exit. */
	public ANode getNode2() {
		return t2 == null ? null : t2.node;
	}

	/** The triangle reached by crossing in dir (null for leaving through an exit). */
	public Tri getDestTri(DoorDir dir) {
		DoorQueue q = getDoorQueue();
		// With no queue, or with one room on both sides, direction maps straight to side: POSITIVE
		// is t1, NEGATIVE is t2.
		if (q == null || getNode1() == getNode2())
			return dir == DoorDir.POSITIVE ? t1 : t2;
		// Otherwise the queue names the destination room, and t1 is chosen only when that room is
		// t1's node.
		return q.dest(dir) == getNode1() ? t1 : t2;
	}

	/** The direction whose destination is destTri; null means leaving through an exit. */
	public DoorDir getDir(Tri destTri) {
		if (getDoorQueue() == null || getNode1() == getNode2())
			return destTri == t1 ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
		// A null destTri is passed on as a null node.
		return getDir(destTri == null ? null : destTri.node);
	}

	/** The crossing direction that leads into dest. */
	public DoorDir getDir(ANode dest) {
		DoorQueue q = getDoorQueue();
		if (q != null)
			return q.getDir(dest);
		// With no queue, any node other than t1's, including null, gives NEGATIVE.
		return dest == getNode1() ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
	}

	/**
	 * Signed distance (in the xy-plane) of p from the edge's line; > 0 means the t1 side, and 0
	 * when it lies within tol of the line.
	 */
	public double whichSide(Point3d p, double tol) {
		Point3d a = base.n1.p, b = base.n2.p;
		// Dividing the cross product by the edge length gives a distance. A cross of 8 on a
		// length-4 edge is 2.
		double d = Mesh.cross2d(a, b, p) / Math.hypot(b.x - a.x, b.y - a.y);
		return Math.abs(d) <= tol ? 0 : d;
	}

	@Override
	public String toString() {
		return "WingedEdge[" + base.n1.p + " - " + base.n2.p + (isDoor() ? ", " + data.node.name : "")
				+ (isExit() ? ", exit" : "") + "]";
	}
}
