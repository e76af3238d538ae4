package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * The plain geometric edge under a WingedEdge: two mesh vertices.
 */
public class MeshEdge implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The first end vertex. */
	public MeshVertex n1;

	/** The second end vertex. */
	public MeshVertex n2;

	MeshEdge(MeshVertex n1, MeshVertex n2) {
		this.n1 = n1;
		this.n2 = n2;
	}

	/** A new point halfway between the end points. */
	public Point3d midpoint() {
		// A new point is made on each call, so callers may change it.
		Point3d m = new Point3d();
		m.interpolate(n1.p, n2.p, 0.5);
		return m;
	}
}
