package inferno.data2;

import inferno.sim.DoorQueue;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A mesh edge with the triangles on both sides (t1, t2); door edges and boundary edges are
 * WingedEdges.
 */
public class WingedEdge implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The underlying geometric edge. */
	public MeshEdge base;

	/** The edge's data; for a door edge, its door node. */
	public EdgeData data;

	/** The triangle on the positive side. */
	public Tri t1;

	/** The triangle on the negative side. */
	public Tri t2;

	/** The first end point. */
	public Point3d p1() {
		return base.n1.p;
	}

	/** The second end point. */
	public Point3d p2() {
		return base.n2.p;
	}

	/** True when the edge lies on the mesh boundary. */
	public boolean isBoundary() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** True if the edge is a door edge. */
	public boolean isDoor() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** True for an exit door edge (only one side inside the model). */
	public boolean isExit() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The queue of the door on this edge. */
	public DoorQueue getDoorQueue() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The node on one side. */
	public ANode getNode1() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The node on the other side. */
	public ANode getNode2() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The triangle reached by crossing in dir. */
	public Tri getDestTri(DoorDir dir) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The direction whose destination is destTri; null means leaving through an exit. */
	public DoorDir getDir(Tri destTri) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The crossing direction that leads into dest. */
	public DoorDir getDir(ANode dest) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Signed side of p relative to the edge; > 0 means the t1 side. */
	public double whichSide(Point3d p, double tol) {
		throw new UnsupportedOperationException("not written yet");
	}
}
