package inferno.data2;

import inferno.sim.KB;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * The upright-cylinder body of an ordinary occupant (also used with height 0 as a trace probe). It
 * stands on its center point and reaches height above it; copies take the whole new center point,
 * so the body follows an occupant up and down stairs. A point inside is at distance 0.
 */
public class CylinderShape implements IAgentBodyShape {
	private static final long serialVersionUID = 1L;

	private final Point3d d_center;

	private final double d_radius;

	private final double d_height;

	private final Vector3d d_dir;

	private final int d_occId;

	/**
	 * A cylinder standing at center facing dir, belonging to occupant occId.
	 */
	public CylinderShape(Point3d center, double radius, double height, Vector3d dir, int occId) {
		d_center = center;
		d_radius = radius;
		d_height = height;
		d_dir = dir;
		d_occId = occId;
	}

	@Override
	public int getOccId() {
		return d_occId;
	}

	@Override
	public AABox getAABox3D() {
		// The center is the foot point, so the box reaches only upward, from center.z to center.z
		// + height.
		return new AABox(new Point3d(d_center.x - d_radius, d_center.y - d_radius, d_center.z),
				new Point3d(d_center.x + d_radius, d_center.y + d_radius, d_center.z + d_height));
	}

	@Override
	public Point3d getCenter() {
		return d_center;
	}

	@Override
	public double getEnclosingRadius() {
		return d_radius;
	}

	@Override
	public double getLength() {
		// Length and width both equal the diameter.
		return 2 * d_radius;
	}

	@Override
	public double getWidth() {
		return 2 * d_radius;
	}

	@Override
	public double getHeight() {
		return d_height;
	}

	@Override
	public double getProjectedArea() {
		return Math.PI * d_radius * d_radius;
	}

	@Override
	public double getDistToFront() {
		return d_radius;
	}

	@Override
	public Point3d[] getAABox2DVerts() {
		// The footprint corners lie at foot height.
		double x = d_center.x, y = d_center.y, z = d_center.z, r = d_radius;
		return new Point3d[] { new Point3d(x - r, y - r, z), new Point3d(x + r, y - r, z), new Point3d(x + r, y + r, z),
				new Point3d(x - r, y + r, z) };
	}

	@Override
	public double getMinTurnaroundTime() {
		// a cylinder turns on the spot at once
		return 0;
	}

	@Override
	public boolean canRotate360(KB kb) {
		return true;
	}

	@Override
	public boolean canTravel360() {
		return true;
	}

	@Override
	public Point3d[] getExtraVisibilitySourcePoints() {
		return new Point3d[0];
	}

	@Override
	public Vector3d getDir() {
		return d_dir;
	}

	@Override
	public IAgentBodyShape moveInDirBy(double dist) {
		return moveInDirBy(d_dir, dist);
	}

	@Override
	public IAgentBodyShape moveInDirBy(Vector3d dir, double dist) {
		Point3d c = new Point3d(d_center);
		// The whole center moves, z included; e.g. dist 2 along (0, 0, 1) raises the foot by 2.
		c.scaleAdd(dist, dir, c);
		// The facing stays d_dir even when moving along another direction.
		return new CylinderShape(c, d_radius, d_height, d_dir, d_occId);
	}

	@Override
	public boolean contains2d(Point3d pt) {
		// Ignores z; a point on the rim counts as inside.
		return Math.hypot(pt.x - d_center.x, pt.y - d_center.y) <= d_radius;
	}

	@Override
	public IAgentBodyShape orientTo(Vector3d dir) {
		// The new dir is copied, but the center point is shared with this shape.
		return new CylinderShape(d_center, d_radius, d_height, new Vector3d(dir), d_occId);
	}

	@Override
	public IAgentBodyShape adjust(Point3d pt, double factor) {
		// Only the radius scales, e.g. 0.25 × 1.2 = 0.3; the height stays.
		return new CylinderShape(new Point3d(pt), d_radius * factor, d_height, d_dir, d_occId);
	}

	@Override
	public double getNearDist2d(Point3d pt) {
		// Clamped so points inside give 0; e.g. 0.5 from center with radius 0.3 gives 0.2.
		return Math.max(0, Math.hypot(pt.x - d_center.x, pt.y - d_center.y) - d_radius);
	}
}
