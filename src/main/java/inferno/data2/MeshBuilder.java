package inferno.data2;

import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.units.ConstantUnitSrc;

/**
 * Builds a Mesh from the shared vertex list, the triangle lines and the edge lines, then freezes
 * it with finish.
 */
public class MeshBuilder {

	/**
	 * A triangle in the builder before the mesh is finished.
	 */
	public static class MTri {
	}

	private final List<Point3d> d_verts;

	/**
	 * @param verts the live vertex list; triangles refer to vertices by index
	 */
	public MeshBuilder(List<Point3d> verts) {
		d_verts = verts;
	}

	/** Adds a triangle over three vertex indexes; null when it cannot be added. */
	public MTri addTri(ANode node, Tri.Terrain terrain, int v1, int v2, int v3) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Marks the edge between two vertex indexes as a wall. */
	public void addBoundaryEdge(int v0, int v1) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Marks the edge between two vertex indexes as a door edge of the door node. */
	public void addDoorEdge(ANode door, int v0, int v1) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Marks the edge between two vertex indexes as an exit door edge of the door node. */
	public void addExitDoorEdge(ANode door, int v0, int v1) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Freezes the builder into a Mesh; problems go into messages. */
	public Mesh finish(List<String> messages, ConstantUnitSrc units) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The index of a builder triangle in the finished mesh's getTris(). */
	public int indexOf(MTri tri) {
		throw new UnsupportedOperationException("not written yet");
	}
}
