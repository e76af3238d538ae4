package inferno.sim.steering.inverse;

import inferno.sim.KB;

import javax.vecmath.Vector3d;

/**
 * Corner-following cost term: where the seek curve turns, directions toward the inside of the turn
 * (between the start and end tangents) cost less.
 */
public class CornerBehavior {
	/** Unit bisector of the curve's start and end tangents, or null when the curve does not turn. */
	private final Vector3d d_inside;

	/**
	 * Sets up the term for this pass.
	 */
	public CornerBehavior(KB kb, OccInfo oi, SeekInfo si, Senses senses) {
		Vector3d t0 = si.seekCurve.getTangent(0);
		Vector3d t1 = si.seekCurve.getTangent(1);
		// Flattened to the floor so the turn test is 2-D.
		t0.z = 0;
		t1.z = 0;
		Vector3d inside = null;
		if (t0.lengthSquared() > 0 && t1.lengthSquared() > 0) {
			t0.normalize();
			t1.normalize();
			// Turns of under 10 degrees count as straight and give no bisector.
			if (t0.dot(t1) < Math.cos(Math.toRadians(10))) {
				inside = new Vector3d(t0);
				inside.add(t1);
				// Opposite tangents (a U-turn) sum to zero and leave no bisector.
				if (inside.lengthSquared() > 1e-12)
					inside.normalize();
				else
					inside = null;
			}
		}
		d_inside = inside;
	}

	/**
	 * {cost, max speed} for dir, or null for no opinion (no turn, separating, or standing).
	 */
	public double[] getCost(Vector3d dir, OccInfo oi, SeekInfo si, boolean notSeparating,
			double sepDist, Vector3d idealDir) {
		if (d_inside == null || dir == null || !notSeparating || idealDir == null)
			return null;
		// Along the bisector costs 0, perpendicular 0.5, against it 1, for a unit dir.
		return new double[] { (1 - (dir.x * d_inside.x + dir.y * d_inside.y)) / 2, oi.cache.maxVel };
	}
}
