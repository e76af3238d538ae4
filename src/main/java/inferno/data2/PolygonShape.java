package inferno.data2;

import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.VehicleBody;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * The polygonal body of a vehicle occupant (wheelchair, bed, cart), built from a VehicleBody
 * placed at a location and orientation: the body frame's origin goes to the location and its +x
 * axis turns to the orientation. With the outer points the outline also takes in the helper
 * positions (their convex hull). Copies leave this shape unchanged.
 */
public class PolygonShape implements IAgentBodyShape {
	private static final long serialVersionUID = 1L;

	/** The body this shape was built from. */
	public final VehicleBody vehicleBody;

	private final int d_occId;

	private Point3d d_loc;

	private Vector3d d_dir;

	private boolean d_outer;

	private Point3d[] d_points;

	/**
	 * The body shape of occupant occId from the vehicle body's polygon, placed at loc facing
	 * orient.
	 */
	public PolygonShape(Point3d loc, Vector3d orient, int occId, VehicleBody body) {
		// The first placement uses the polygon alone, without the helper positions.
		this(body, occId, loc, orient, false, place(body, loc, orient, false));
	}

	private PolygonShape(VehicleBody body, int occId, Point3d loc, Vector3d dir, boolean outer, Point3d[] points) {
		vehicleBody = body;
		d_occId = occId;
		// The location is copied; the points array is kept as passed in.
		d_loc = new Point3d(loc);
		// The direction is flattened to xy and made unit length. A zero vector becomes +x.
		d_dir = unit(dir);
		d_outer = outer;
		d_points = points;
	}

	/** Rotates p in place about origin in the xy-plane by angle (radians, counter-clockwise). */
	public static void rotatePoint(Point3d p, Point3d origin, double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		double x = p.x - origin.x, y = p.y - origin.y;
		p.x = origin.x + x * c - y * s;
		p.y = origin.y + x * s + y * c;
	}

	/** The body definition. */
	public VehicleBody getVehicleBody() {
		return vehicleBody;
	}

	/** The polygon vertices in world coordinates. */
	public Point3d[] getPoints() {
		return d_points;
	}

	/** The outline points placed at pos facing orient; this shape is not changed. */
	public Point3d[] getUpdatedPoints(Point3d pos, Vector3d orient, boolean useOuterPoints) {
		return place(vehicleBody, pos, orient, useOuterPoints);
	}

	/** A copy placed at pos facing orient. */
	public PolygonShape transform(Point3d pos, Vector3d orient, boolean useOuterPoints) {
		return new PolygonShape(vehicleBody, d_occId, pos, orient, useOuterPoints,
				place(vehicleBody, pos, orient, useOuterPoints));
	}

	/** Moves this shape in place to loc, orient and the given outline points. */
	public void update(Point3d loc, Point3d[] points, Vector3d orient, boolean useOuterPoints) {
		d_loc = new Point3d(loc);
		d_points = points;
		d_dir = unit(orient);
		d_outer = useOuterPoints;
	}

	/** The body's outline (with the helper positions when outer) placed at pos facing orient. */
	private static Point3d[] place(VehicleBody body, Point3d pos, Vector3d orient, boolean outer) {
		List<Point3d> local = new ArrayList<>(Arrays.asList(body.getPolygon()));
		if (outer) {
			local.addAll(body.getStaticAttachedAgentsPositions());
			local = convexHull(local);
		}
		double angle = Inter.angle(new Vector3d(1, 0, 0), orient);
		Point3d origin = body.getOrigin();
		Point3d[] pts = new Point3d[local.size()];
		for (int i = 0; i < pts.length; i++) {
			// Each point is shifted so that the body origin lands on pos and takes pos.z. It is
			// then turned about pos.
			Point3d p = new Point3d(local.get(i).x - origin.x + pos.x, local.get(i).y - origin.y + pos.y, pos.z);
			rotatePoint(p, pos, angle);
			pts[i] = p;
		}
		return pts;
	}

	/** The convex hull of the points in the xy-plane, counter-clockwise (monotone chain). */
	private static List<Point3d> convexHull(List<Point3d> pts) {
		List<Point3d> sorted = new ArrayList<>(pts);
		sorted.sort((a, b) -> a.x != b.x ? Double.compare(a.x, b.x) : Double.compare(a.y, b.y));
		// Fewer than three points are returned sorted, with no hull built.
		if (sorted.size() < 3)
			return sorted;
		// 2n slots hold both chains.
		Point3d[] hull = new Point3d[2 * sorted.size()];
		int k = 0;
		for (int pass = 0; pass < 2; pass++) {
			int start = k;
			for (Point3d p : sorted) {
				// <= 0 also drops collinear points, so only corners remain.
				while (k >= start + 2 && Mesh.cross2d(hull[k - 2], hull[k - 1], p) <= 0)
					k--;
				hull[k++] = p;
			}
			// The last point of each chain starts the next one and is dropped here.
			k--;
			java.util.Collections.reverse(sorted);
		}
		return new ArrayList<>(Arrays.asList(hull).subList(0, k));
	}

	private static Vector3d unit(Vector3d v) {
		Vector3d u = new Vector3d(v.x, v.y, 0);
		double len = u.length();
		if (len > 0)
			u.scale(1 / len);
		else
			u.set(1, 0, 0);
		return u;
	}

	private PolygonShape moved(Point3d loc, double factor) {
		Point3d[] pts = new Point3d[d_points.length];
		for (int i = 0; i < pts.length; i++)
			pts[i] = new Point3d(loc.x + (d_points[i].x - d_loc.x) * factor,
					loc.y + (d_points[i].y - d_loc.y) * factor, loc.z);
		return new PolygonShape(vehicleBody, d_occId, loc, d_dir, d_outer, pts);
	}

	/** The extent of the outline along the unit direction (x, y). */
	private double extent(double x, double y) {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (Point3d p : d_points) {
			// This is the projection on the direction; a 1.2 by 0.6 m box facing +x has length 1.2
			// and width 0.6.
			double d = p.x * x + p.y * y;
			min = Math.min(min, d);
			max = Math.max(max, d);
		}
		return d_points.length == 0 ? 0 : max - min;
	}

	@Override
	public int getOccId() {
		return d_occId;
	}

	@Override
	public AABox getAABox3D() {
		AABox box = new AABox(d_points.length == 0 ? new Point3d[] { d_loc } : d_points);
		// The top of the box is height above d_loc.z. With no points the box spans the location
		// alone.
		return new AABox(box.getMin(), new Point3d(box.getMaxX(), box.getMaxY(), d_loc.z + vehicleBody.height));
	}

	@Override
	public Point3d getCenter() {
		return d_loc;
	}

	@Override
	public double getEnclosingRadius() {
		return vehicleBody.getRadius(d_outer);
	}

	@Override
	public double getLength() {
		return extent(d_dir.x, d_dir.y);
	}

	@Override
	public double getWidth() {
		return extent(-d_dir.y, d_dir.x);
	}

	@Override
	public double getHeight() {
		return vehicleBody.height;
	}

	@Override
	public double getProjectedArea() {
		double sum = 0;
		for (int i = 0; i < d_points.length; i++) {
			Point3d a = d_points[i], b = d_points[(i + 1) % d_points.length];
			// This is the shoelace sum; abs makes the area independent of winding.
			sum += a.x * b.y - b.x * a.y;
		}
		return Math.abs(sum) / 2;
	}

	@Override
	public double getDistToFront() {
		// Starting at 0 means an outline wholly behind the location gives 0.
		double max = 0;
		for (Point3d p : d_points)
			max = Math.max(max, (p.x - d_loc.x) * d_dir.x + (p.y - d_loc.y) * d_dir.y);
		return max;
	}

	@Override
	public Point3d[] getAABox2DVerts() {
		AABox b = getAABox3D();
		double z = d_loc.z;
		return new Point3d[] { new Point3d(b.getMinX(), b.getMinY(), z), new Point3d(b.getMaxX(), b.getMinY(), z),
				new Point3d(b.getMaxX(), b.getMaxY(), z), new Point3d(b.getMinX(), b.getMaxY(), z) };
	}

	@Override
	public double getMinTurnaroundTime() {
		// the shape itself sets no turning limit
		return 0;
	}

	/** True when no wall lies within the enclosing radius, so a full turn touches none. */
	@Override
	public boolean canRotate360(KB kb) {
		Tri tri = kb.getMesh().getTri(d_loc);
		// The filter accepts every crossing, so only walls count. Exits are openings in
		// getCloseBoundaries.
		return tri != null
				&& kb.getMesh().getCloseBoundaries(tri, d_loc, tri.node, getEnclosingRadius(), pc -> true).isEmpty();
	}

	/** A vehicle moves along its facing only. */
	@Override
	public boolean canTravel360() {
		return false;
	}

	@Override
	public Point3d[] getExtraVisibilitySourcePoints() {
		return d_points;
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
		Point3d loc = new Point3d(d_loc);
		// dir is not normalised, so the step is dist times its length. The facing stays d_dir.
		loc.scaleAdd(dist, dir, loc);
		return moved(loc, 1);
	}

	@Override
	public boolean contains2d(Point3d pt) {
		boolean inside = false;
		// Even-odd ray casting is used, so points on the outline may fall either way. The division
		// only runs when the two y values differ.
		for (int i = 0, j = d_points.length - 1; i < d_points.length; j = i++) {
			Point3d a = d_points[i], b = d_points[j];
			if ((a.y > pt.y) != (b.y > pt.y) && pt.x < (b.x - a.x) * (pt.y - a.y) / (b.y - a.y) + a.x)
				inside = !inside;
		}
		return inside;
	}

	@Override
	public IAgentBodyShape orientTo(Vector3d dir) {
		// The outline is rebuilt from the body at the current location, not from the current
		// points.
		return transform(d_loc, dir, d_outer);
	}

	@Override
	public IAgentBodyShape adjust(Point3d pt, double factor) {
		return moved(pt, factor);
	}

	/** The xy-distance from pt to the outline; 0 inside. */
	@Override
	public double getNearDist2d(Point3d pt) {
		if (contains2d(pt))
			return 0;
		double min = Double.POSITIVE_INFINITY;
		// Each side of the closed outline is measured. With no points the result is infinite.
		for (int i = 0; i < d_points.length; i++)
			min = Math.min(min, Mesh.distSqPointSeg2d(pt, d_points[i], d_points[(i + 1) % d_points.length]));
		return Math.sqrt(min);
	}
}
