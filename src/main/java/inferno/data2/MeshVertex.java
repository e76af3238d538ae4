package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A vertex of the navigation mesh.
 */
public class MeshVertex implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The vertex position. */
	public Point3d p;

	MeshVertex(Point3d p) {
		// The point is kept as given and not copied.
		this.p = p;
	}
}
