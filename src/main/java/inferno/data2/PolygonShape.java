package inferno.data2;

import inferno.sim.KB;
import inferno.sim.VehicleBody;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * The polygonal body of a vehicle occupant (wheelchair, bed, cart), built from a VehicleBody
 * placed at a location and orientation.
 */
public class PolygonShape implements IAgentBodyShape {
	private static final long serialVersionUID = 1L;

	/** The body this shape was built from. */
	public final VehicleBody vehicleBody;

	/**
	 * The body shape of occupant occId from the vehicle body's polygon, placed at loc facing
	 * orient.
	 */
	public PolygonShape(Point3d loc, Vector3d orient, int occId, VehicleBody body) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Rotates p in place about origin in the xy-plane by angle (radians). */
	public static void rotatePoint(Point3d p, Point3d origin, double angle) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The body definition. */
	public VehicleBody getVehicleBody() {
		return vehicleBody;
	}

	/** The polygon vertices in world coordinates. */
	public Point3d[] getPoints() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The outline points placed at pos facing orient; this shape is not changed. */
	public Point3d[] getUpdatedPoints(Point3d pos, Vector3d orient, boolean useOuterPoints) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** A copy placed at pos facing orient. */
	public PolygonShape transform(Point3d pos, Vector3d orient, boolean useOuterPoints) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Moves this shape in place to loc, orient and the given outline points. */
	public void update(Point3d loc, Point3d[] points, Vector3d orient, boolean useOuterPoints) {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public int getOccId() {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public AABox getAABox3D() {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public Point3d getCenter() {
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public double getEnclosingRadius() {
		throw new UnsupportedOperationException("not written yet");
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
		throw new UnsupportedOperationException("not written yet");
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
		throw new UnsupportedOperationException("not written yet");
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
