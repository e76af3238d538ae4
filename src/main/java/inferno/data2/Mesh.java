package inferno.data2;

import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.ITest;

/**
 * The navigation mesh of triangles that occupants walk on, built by MeshBuilder.finish.
 */
public class Mesh implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * One boundary edge near a query point together with its squared distance.
	 */
	public static class EdgeDist {
		/** The boundary edge. */
		public WingedEdge edge;

		/** The squared distance from the query point to the edge. */
		public double distSq;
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

	/** All vertices. */
	public MeshVertex[] getVerts() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** All edges. */
	public WingedEdge[] getEdges() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** All triangles; indexes into this array are the triangle ids. */
	public Tri[] getTris() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The triangle that contains p, or null when p is not on the mesh. */
	public Tri getTri(Point3d p) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The triangles whose boxes pass the test and that the filter accepts. */
	public List<Tri> findTris(ITest<AABox> test, Predicate<? super Tri> filter) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The boundary edges within radius of loc, each with its squared distance. */
	public List<Mesh.EdgeDist> getCloseBoundaries(Tri tri, Point3d loc, ANode node, double radius,
			Predicate<PathChange> pathChangeFilter) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The end points of the part of the edge, near nearPt, that an agent of that radius can pass;
	 * null if no opening is wide enough.
	 */
	public Point3d[] getEdgeSegment(WingedEdge edge, Point3d nearPt, double agentRadius) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The triangle that has both edges as sides. */
	public static Tri getSharedTri(WingedEdge e1, WingedEdge e2) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** True if a wall or a filtered edge blocks straight travel from one point to the other. */
	public boolean isPathObstructed(TriPoint from, TriPoint to, double width, Predicate<WingedEdge> edgeFilter) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Trims internal edges back from the boundary for each radius (descending list). */
	public void shrinkInternalEdgesFromBoundary(List<Double> radii) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Sweeps shape from `from` along move and stops at the first boundary the filter does not let
	 * through; null when the trace fails.
	 */
	public Mesh.ShapeTrace traceMovingShape(TriPoint from, Vector3d move, Predicate<PathChange> filter, double t,
			IAgentBodyShape shape) {
		throw new UnsupportedOperationException("not written yet");
	}
}
