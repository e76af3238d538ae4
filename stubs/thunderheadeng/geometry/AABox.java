/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.AABox: a small working
 * replacement with only the members this project calls.
 */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * An axis-aligned 3D box; as a search test it classifies other boxes against itself.
 */
public class AABox implements ITest<AABox>, Serializable {
	private static final long serialVersionUID = 1L;

	private final Point3d d_min;
	private final Point3d d_max;

	/**
	 * The box from the min corner to the max corner (both are copied).
	 */
	public AABox(Point3d min, Point3d max) {
		d_min = new Point3d(min);
		d_max = new Point3d(max);
	}

	/**
	 * The bounding box of the points (an invalid box when there are none).
	 */
	public AABox(Point3d... pts) {
		d_min = new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
		d_max = new Point3d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		for (Point3d p : pts) {
			d_min.set(Math.min(d_min.x, p.x), Math.min(d_min.y, p.y), Math.min(d_min.z, p.z));
			d_max.set(Math.max(d_max.x, p.x), Math.max(d_max.y, p.y), Math.max(d_max.z, p.z));
		}
	}

	/**
	 * Resets the box in place.
	 */
	public void set(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		d_min.set(minX, minY, minZ);
		d_max.set(maxX, maxY, maxZ);
	}

	/**
	 * The minimum corner (the box's own point: copy it before changing it).
	 */
	public Point3d getMin() {
		return d_min;
	}

	/**
	 * The maximum corner (the box's own point: copy it before changing it).
	 */
	public Point3d getMax() {
		return d_max;
	}

	/** The minimum x. */
	public double getMinX() {
		return d_min.x;
	}

	/** The minimum y. */
	public double getMinY() {
		return d_min.y;
	}

	/** The minimum z. */
	public double getMinZ() {
		return d_min.z;
	}

	/** The maximum x. */
	public double getMaxX() {
		return d_max.x;
	}

	/** The maximum y. */
	public double getMaxY() {
		return d_max.y;
	}

	/** The maximum z. */
	public double getMaxZ() {
		return d_max.z;
	}

	/**
	 * The x extent.
	 */
	public double getWidth() {
		return d_max.x - d_min.x;
	}

	/**
	 * The y extent.
	 */
	public double getDepth() {
		return d_max.y - d_min.y;
	}

	/**
	 * True when min &lt;= max on every axis.
	 */
	public boolean isValid() {
		return d_min.x <= d_max.x && d_min.y <= d_max.y && d_min.z <= d_max.z;
	}

	/**
	 * True when p lies in the box grown by tol on every side.
	 */
	public boolean contains(Point3d p, double tol) {
		return p.x >= d_min.x - tol && p.x <= d_max.x + tol
				&& p.y >= d_min.y - tol && p.y <= d_max.y + tol
				&& p.z >= d_min.z - tol && p.z <= d_max.z + tol;
	}

	/**
	 * True when the boxes overlap (touching counts).
	 */
	public boolean intersects(AABox other) {
		return d_min.x <= other.d_max.x && other.d_min.x <= d_max.x
				&& d_min.y <= other.d_max.y && other.d_min.y <= d_max.y
				&& d_min.z <= other.d_max.z && other.d_min.z <= d_max.z;
	}

	/**
	 * INSIDE when other lies wholly inside this box, INTERSECTS when they overlap otherwise,
	 * OUTSIDE when they are disjoint.
	 */
	@Override
	public Containment test(AABox other) {
		if (!intersects(other)) return Containment.OUTSIDE;
		if (other.d_min.x >= d_min.x && other.d_max.x <= d_max.x
				&& other.d_min.y >= d_min.y && other.d_max.y <= d_max.y
				&& other.d_min.z >= d_min.z && other.d_max.z <= d_max.z) {
			return Containment.INSIDE;
		}
		return Containment.INTERSECTS;
	}

	/**
	 * The six faces (-z, +z, -y, +y, -x, +x), each as its 4 corners in counter-clockwise order
	 * seen from outside the box.
	 */
	public Point3d[][] getFaces() {
		double x0 = d_min.x, y0 = d_min.y, z0 = d_min.z;
		double x1 = d_max.x, y1 = d_max.y, z1 = d_max.z;
		return new Point3d[][] {
			{ new Point3d(x0, y0, z0), new Point3d(x0, y1, z0), new Point3d(x1, y1, z0), new Point3d(x1, y0, z0) },
			{ new Point3d(x0, y0, z1), new Point3d(x1, y0, z1), new Point3d(x1, y1, z1), new Point3d(x0, y1, z1) },
			{ new Point3d(x0, y0, z0), new Point3d(x1, y0, z0), new Point3d(x1, y0, z1), new Point3d(x0, y0, z1) },
			{ new Point3d(x0, y1, z0), new Point3d(x0, y1, z1), new Point3d(x1, y1, z1), new Point3d(x1, y1, z0) },
			{ new Point3d(x0, y0, z0), new Point3d(x0, y0, z1), new Point3d(x0, y1, z1), new Point3d(x0, y1, z0) },
			{ new Point3d(x1, y0, z0), new Point3d(x1, y1, z0), new Point3d(x1, y1, z1), new Point3d(x1, y0, z1) },
		};
	}

	@Override
	public String toString() {
		return "[" + d_min + ", " + d_max + "]";
	}
}
