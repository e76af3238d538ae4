package inferno.sim.path;

import inferno.data2.TriPoint;

import javax.vecmath.Vector3d;

/**
 * One stage of a path follower: a point being sought on the way to the goal.
 */
public interface IPathSeek {
	/** The travel direction known for this stage, or null when it is not known. */
	public Vector3d getPredictDir();

	/** The point this stage seeks. */
	public TriPoint getSeekPt();
}
