package inferno.data2;

import inferno.sim.KB;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * The upright-cylinder body of an ordinary occupant (also used with height 0 as a trace probe).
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
		throw new UnsupportedOperationException("not written yet");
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
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public double getWidth() {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public double getHeight() {
		return d_height;
	}

	@Override
	public double getProjectedArea() {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public double getDistToFront() {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Point3d[] getAABox2DVerts() {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public double getMinTurnaroundTime() {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public boolean canRotate360(KB kb) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public boolean canTravel360() {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Point3d[] getExtraVisibilitySourcePoints() {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Vector3d getDir() {
		return d_dir;
	}

	@Override
	public IAgentBodyShape moveInDirBy(double dist) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public IAgentBodyShape moveInDirBy(Vector3d dir, double dist) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public boolean contains2d(Point3d pt) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public IAgentBodyShape orientTo(Vector3d dir) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public IAgentBodyShape adjust(Point3d pt, double factor) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public double getNearDist2d(Point3d pt) {
		throw new UnsupportedOperationException("not written yet");
	}
}
