package inferno.data2;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point3d;

/**
 * A point on the mesh together with the triangle that contains it.
 */
public class TriPoint implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The containing triangle, or null. */
	public final Tri tri;

	/** The point. */
	public final Point3d p;

	public TriPoint(Tri tri, Point3d p) {
		this.tri = tri;
		this.p = p;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof TriPoint))
			return false;
		TriPoint tp = (TriPoint) o;
		// Triangles compare by identity and points by value. tri may be null on both sides.
		return tri == tp.tri && Objects.equals(p, tp.p);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tri, p);
	}
}
