package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * A navigation mesh triangle, with its vertices, edge uses, plane and owning node. Edge use eu[i]
 * joins v[i] and v[(i + 1) % 3]; the triangle across it is eu[i].wedge.otherTri(this).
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

	/** The terrain of the triangle; null when the file named none. */
	public final Terrain terrain;

	/** The three vertices. */
	public final MeshVertex[] v;

	/** The three edge uses; eu[i] joins v[i] and v[(i + 1) % 3]. */
	public final WingedEdgeUse[] eu = new WingedEdgeUse[3];

	/** The plane equation (x, y, z, w) with a unit normal pointing up. */
	public final Vector4d plane;

	/** The triangle centre. */
	public Point3d center;

	/** How many blockages in effect cover the triangle; above 0 it can't be walked. */
	public int blockCount;

	/** The speed modifier set on the triangle by an event; null for none. */
	public SpeedModifier speedMod;

	/** The position of the triangle in Mesh.getTris(). */
	final int d_index;

	private final double d_area;

	Tri(int index, ANode node, Terrain terrain, MeshVertex a, MeshVertex b, MeshVertex c) {
		d_index = index;
		this.node = node;
		this.terrain = terrain;
		v = new MeshVertex[] { a, b, c };

		Vector3d e1 = new Vector3d();
		e1.sub(b.p, a.p);
		Vector3d e2 = new Vector3d();
		e2.sub(c.p, a.p);
		Vector3d n = new Vector3d();
		n.cross(e1, e2);
		// Half the cross product's length is the area. For a=(0,0,0), b=(2,0,0), c=(0,2,0), |n| is
		// 4 and the area is 2.
		d_area = n.length() / 2;
		// Flipping to n.z >= 0 makes the normal point up whatever the vertex winding.
		if (n.z < 0)
			n.negate();
		n.normalize();
		// w = -n·a, so n·p + w = 0 for every point p on the plane.
		plane = new Vector4d(n.x, n.y, n.z, -n.dot(new Vector3d(a.p)));

		center = new Point3d(a.p);
		center.add(b.p);
		center.add(c.p);
		center.scale(1.0 / 3);
	}

	/** Exact point-in-triangle test in the xy-plane (points on the sides count as inside). */
	public boolean containsExact(Point3d p) {
		return contains2d(p, 0);
	}

	/** Point-in-triangle test in the xy-plane, with the sides moved out by tol (a length). */
	boolean contains2d(Point3d p, double tol) {
		// The winding sign lets the test accept both clockwise and counter-clockwise vertex order.
		double sign = Math.signum(Mesh.cross2d(v[0].p, v[1].p, v[2].p));
		for (int i = 0; i < 3; i++) {
			Point3d a = v[i].p, b = v[(i + 1) % 3].p;
			double len = Math.hypot(b.x - a.x, b.y - a.y);
			// cross2d divided by len is the distance past side a-b, so tol is a length. With tol
			// 0.1, a point 0.05 outside still counts as inside.
			if (sign * Mesh.cross2d(a, b, p) < -tol * len)
				return false;
		}
		return true;
	}

	/** The z of the triangle's plane above (x, y). */
	double zAt(double x, double y) {
		// Solves nx·x + ny·y + nz·z + w = 0 for z. It needs plane.z non-zero, so a vertical
		// triangle can't use it.
		return -(plane.x * x + plane.y * y + plane.w) / plane.z;
	}

	/** The triangle area. */
	public double getArea() {
		return d_area;
	}

	@Override
	public String toString() {
		return "Tri[" + d_index + "]";
	}
}
