package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector4d;

/**
 * A navigation mesh triangle, with its vertices, edge uses, plane and owning node.
 */
public class Tri implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Terrain kind of a triangle; it selects level, stair or ramp speed rules.
	 */
	public static enum Terrain {
		/** Level floor. */
		OPEN,
		/** Stair. */
		STAIR,
		/** Ramp. */
		RAMP
	}

	/** The room node that contains the triangle. */
	public ANode node;

	/** The three vertices. */
	public MeshVertex[] v;

	/** The three edge uses. */
	public WingedEdgeUse[] eu;

	/** The plane equation (x, y, z, w). */
	public Vector4d plane;

	/** The triangle centre. */
	public Point3d center;

	/** Exact point-in-triangle test. */
	public boolean containsExact(Point3d p) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The triangle area. */
	public double getArea() {
		throw new UnsupportedOperationException("not written yet");
	}
}
