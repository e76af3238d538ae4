package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Cost term for passing slower agents ahead: heading straight at one of them costs more.
 */
public class PassBehavior {
	/** How far ahead (m) a slower agent makes passing worth it. */
	private static final double RANGE = 2.0;

	/**
	 * True if passing should be considered now: not in counterflow, and a much slower agent is just
	 * ahead on the seek direction.
	 */
	public static boolean isNeeded(KB kb, OccInfo oi, SeekInfo si, Senses senses,
			boolean inCounterFlow) {
		// No seek direction means no passing. In counterflow, lane following takes over instead.
		if (inCounterFlow || si.seekDir == null)
			return false;
		for (OccAgent n : senses.getAllNearOccs())
			if (isSlowAhead(oi, si.seekDir, n))
				return true;
		return false;
	}

	private static boolean isSlowAhead(OccInfo oi, Vector3d dir, OccAgent n) {
		Point3d pos = oi.oa.getPos();
		Point3d np = n.getPos();
		double px = np.x - pos.x, py = np.y - pos.y;
		double along = dir.x * px + dir.y * py;
		// The range is measured as a gap. With radii of 0.25 each, centres up to 2.5 m ahead
		// count.
		if (along <= 0 || along > RANGE + oi.oa.getRadius() + n.getRadius())
			return false;
		// Only neighbours close enough sideways for the bodies to meet on this heading.
		if (Math.abs(dir.x * py - dir.y * px) >= oi.oa.getRadius() + n.getRadius())
			return false;
		Vector3d nv = n.getVel();
		// Slow means forward speed below half of own maxVel; a neighbour moving backwards counts.
		return nv.x * dir.x + nv.y * dir.y < 0.5 * oi.cache.maxVel;
	}

	/**
	 * {cost, max speed} of dir: 0.5 when dir runs into a slower agent ahead, else 0; reports those
	 * agents to highCostOccs (may be null).
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, Vector3d dir,
			Consumer<OccAgent> highCostOccs) {
		double cost = 0;
		if (dir != null) {
			for (OccAgent n : senses.getAllNearOccs()) {
				if (isSlowAhead(oi, dir, n)) {
					// The cost stays 0.5 however many agents block, but each one is reported.
					cost = 0.5;
					if (highCostOccs != null)
						highCostOccs.accept(n);
				}
			}
		}
		return new double[] { cost, oi.cache.maxVel };
	}
}
