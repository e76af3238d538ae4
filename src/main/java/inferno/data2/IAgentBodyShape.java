package inferno.data2;

import inferno.sim.KB;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * A 2D footprint with height used for agent collision, visibility and movement; move, orient and
 * adjust return copies and leave the receiver unchanged.
 */
public interface IAgentBodyShape extends Serializable
{
	public int getOccId();

	/**
	 * Returns the 3D bounding box of this shape.
	 * @return
	 */
	public AABox getAABox3D();
	
	/**
	 * Gets the current center point of the shape.
	 * @return
	 */
	public Point3d getCenter();
	
	public double getEnclosingRadius();
	
	/**
	 * Gets the length of the shape along the long axis, parallel
	 * to the direction of motion.
	 * @return
	 */
	public double getLength();
	
	/**
	 * Gets the width of the shape along the short axis.
	 * @return
	 */
	public double getWidth();
	
	/**
	 * Gets the height of the shape along the up axis...
	 * @return
	 */
	public double getHeight();
	
	/**
	 * Gets the projected area at the plane Z = 0 of this shape
	 * after being moved to its current position.
	 * @return
	 */
	public double getProjectedArea();
	
	/**
	 * Gets the distance along the direction vector from the shape
	 * center to the front side of the shape (= shape length / 2).
	 * @return
	 */
	public double getDistToFront();
	
	/**
	 * Gets 4 vertices that form the 2D bounding rectangle about the center position,
	 * in order.
	 * @return
	 */
	public Point3d[] getAABox2DVerts();
	
	public double getMinTurnaroundTime();
	
	/**
	 * Can the agent rotate 360 degrees?
	 * @param kb 
	 * @return
	 */
	public boolean canRotate360(KB kb);
	
	/**
	 * Can the agent travel 360 degrees sideways
	 * @return
	 */
	public boolean canTravel360();
	
	/**
	 * Gets additional points from which visibility is checked.
	 * @return
	 */
	public Point3d[] getExtraVisibilitySourcePoints();
	
	/**
	 * Gets a unit vector representing the direction this shape is currently
	 * facing.
	 * @return
	 */
	public Vector3d getDir();
	
	/**
	 * Copies this shape, but moves it forward in the current direction by distance dist.
	 * @param dist
	 * @return
	 */
	public IAgentBodyShape moveInDirBy(double dist);
	
	/**
	 * Copies this shape, but moves it in direction dir by distance dist.
	 * The current direction will NOT be changed.
	 * @param dir should be a unit length vector.
	 * @param dist
	 * @return
	 */
	public IAgentBodyShape moveInDirBy(Vector3d dir, double dist);

	/**
	 * Determines if pt is contained within this shape.
	 * This is a 2D check only.
	 * @param pt
	 * @return
	 */
	public boolean contains2d(Point3d pt);
	
	/**
	 * Copies this shape, but changes the direction to match dir.
	 * @param dir
	 * @return
	 */
	public IAgentBodyShape orientTo(Vector3d dir);
	
	/**
	 * Copies this shape, but keeps direction and moves the center
	 * to the 2D location of pt.
	 * @param pt
	 * @return
	 */
	public default IAgentBodyShape moveTo(Point3d pt)
	{
		// A factor of 1 keeps the size and only moves the center.
		return adjust(pt, 1);
	}
	
	/**
	 * Copies this shape, but keeps location and multiplies the
	 * length and width by factor.  The center is kept constant.
	 * @param factor
	 * @return
	 */
	public default IAgentBodyShape adjust(final double factor)
	{
		// Exact equality is cheap and returns the same object, so callers must not assume a new
		// instance.
		if (factor == 1)
			return this;
		return adjust(this.getCenter(), factor);
	}
	
	/**
	 * Copies this shape, but moves the center to the 2D location of pt and multiplies the 
	 * length and width by factor.
	 * @param pt
	 * @param factor
	 * @return
	 */
	public IAgentBodyShape adjust(Point3d pt, double factor);
	
	/**
	 * Distance in the 2D plane from pt to this shape, per its name; check implementations for
	 * points inside the shape.
	 */
	public double getNearDist2d(Point3d pt);
}
