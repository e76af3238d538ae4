package inferno.sim;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;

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
		d_origin = new Point3d(origin);
		d_polygon = polygon;
		d_collisionRadius = collisionRadius;
		d_attachedAgentPositions = attachedAgentPositions;
		this.animType = animType;
		d_occAvatarOffset = new Point3d(occAvatarOffset);
		d_modelName = modelName;
		area = calcArea(polygon);
		height = calcHeight(polygon);
		radiusUnattached = calcRadiusUnattached(d_origin, polygon);
	}

	private static double calcArea(Point3d[] polygon)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	private static double calcHeight(Point3d[] polygon)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	private static double calcRadiusUnattached(Point3d origin, Point3d[] polygon)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** The enclosing radius of the body; with useOuterPoints it includes the helpers. */
	public double getRadius(boolean useOuterPoints)
	{
		throw new UnsupportedOperationException("not written yet");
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
