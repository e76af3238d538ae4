package inferno.sim.steering;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Follows a planned path through the mesh, stage by stage; other agents read it to predict where an
 * agent is heading.
 */
public class PathFollow implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The current stage of the path.
	 */
	public IPathSeek getSeek() {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The next stage of the path (may be the same object as getSeek()).
	 */
	public IPathSeek getNextSeek() {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The next point to seek.
	 */
	public TriPoint getNextSeekPt() {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Appends to out the points passed when walking time seconds along the path from from (at least
	 * one point).
	 */
	public void getSeekPoints(KB kb, Point3d from, double time, boolean flagA, boolean flagB,
			List<Point3d> out) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The path length the agent still has to travel to its goal (infinite when there is no path).
	 */
	public double getRemainingDistance(OccAgent agent, boolean flag) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * True if the path ends within dist of its destination from the agent's progress.
	 */
	public boolean isCloseToDestination(OccAgent agent, double dist) {
		throw new UnsupportedOperationException("not written yet");
	}
}
