package inferno.sim;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util;

/**
 * An occupant shape from the [occshapes] section (wheelchair, bed, etc.): a collision polygon, the
 * places where helpers attach, the animation type, the offset of the occupant avatar and a model
 * name.
 */
public class VehicleBody implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Animation style of the occupant that uses this body.
	 */
	public static enum AnimType
	{
		NORMAL,
		WHEELCHAIR,
		BED;
	}

	private final Point3d d_origin;
	private final Point3d[] d_polygon;
	private final double d_collisionRadius;
	private final List<Point3d> d_attachedAgentPositions;
	private final Point3d d_occAvatarOffset;
	private final String d_modelName;

	/** Animation family of the vehicle. */
	public final AnimType animType;
	/** Footprint area (m²). */
	public final double area;
	/** Body height (m). */
	public final double height;
	/** Body radius with no helpers attached (m). */
	public final double radiusUnattached;

	public VehicleBody(Point3d origin, Point3d[] polygon, double collisionRadius, List<Point3d> attachedAgentPositions,
			AnimType animType, Point3d occAvatarOffset, String modelName)
	{
		// Origin and avatar offset are copied, so the caller can reuse its points. Polygon and
		// helper list are kept as given and returned as is by the getters.
		d_origin = new Point3d(origin);
		d_polygon = polygon;
		d_collisionRadius = collisionRadius;
		d_attachedAgentPositions = attachedAgentPositions;
		this.animType = animType;
		d_occAvatarOffset = new Point3d(occAvatarOffset);
		d_modelName = modelName;
		// Area, height and radius are worked out once here. Later changes to the polygon array do
		// not update them.
		area = calcArea(polygon);
		height = calcHeight(polygon);
		radiusUnattached = calcRadiusUnattached(d_origin, polygon);
	}

	/**
	 * This is the shoelace formula on x and y; z is ignored. The absolute value accepts either
	 * winding. For example, the square (0,0),(1,0),(1,1),(0,1) gives a sum of 2, so the area is 1.
	 * An empty polygon gives 0.
	 */
	private static double calcArea(Point3d[] polygon)
	{
		double sum = 0;
		for (int i = 0; i < polygon.length; i++)
		{
			Point3d a = polygon[i];
			// The modulo wraps the last vertex back to the first, which closes the outline.
			Point3d b = polygon[(i + 1) % polygon.length];
			sum += a.x * b.y - b.x * a.y;
		}
		return Math.abs(sum) * 0.5;
	}

	private static double calcHeight(Point3d[] polygon)
	{
		// With no points, max > min is false, so an empty polygon also gets the standing height.
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (Point3d p : polygon)
		{
			min = Math.min(min, p.z);
			max = Math.max(max, p.z);
		}
		// a flat outline gives the standing height of an occupant
		return max > min ? max - min : Util.feetToMeters(6);
	}

	/**
	 * Only horizontal distance counts. An empty polygon gives 0.
	 */
	private static double calcRadiusUnattached(Point3d origin, Point3d[] polygon)
	{
		return maxDist2D(origin, Arrays.asList(polygon));
	}

	/**
	 * The enclosing radius of the body about its origin; with useOuterPoints it also reaches the
	 * helper positions.
	 */
	public double getRadius(boolean useOuterPoints)
	{
		if (!useOuterPoints)
			return radiusUnattached;
		// With no helper slots this equals radiusUnattached.
		return Math.max(radiusUnattached, maxDist2D(d_origin, d_attachedAgentPositions));
	}

	/** The largest horizontal distance from origin to the points; 0 when there are none. */
	private static double maxDist2D(Point3d origin, List<Point3d> points)
	{
		double max = 0;
		for (Point3d p : points)
			max = Math.max(max, Math.hypot(p.x - origin.x, p.y - origin.y));
		return max;
	}

	/** The collision polygon in the body frame (vehicle facing +x). */
	public Point3d[] getPolygon()
	{
		return d_polygon;
	}

	/** The body's rotation centre in the body frame. */
	public Point3d getOrigin()
	{
		return d_origin;
	}

	/** The number of helpers needed to move the vehicle. */
	public int getRequiredAttachedAgentsCount()
	{
		return d_attachedAgentPositions.size();
	}

	/** Helper slot offsets in the body frame (vehicle at the origin, facing +x), in slot order. */
	public List<Point3d> getStaticAttachedAgentsPositions()
	{
		return d_attachedAgentPositions;
	}
}
