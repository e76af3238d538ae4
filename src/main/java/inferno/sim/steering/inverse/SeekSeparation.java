package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Cost term that prefers directions keeping space from the agents ahead along the seek direction:
 * following one of them costs more the closer it is, and the speed is matched to it.
 */
public class SeekSeparation {
	private final List<OccAgent> d_ahead = new ArrayList<>();
	private final double d_gap;
	private final double d_stepTime;

	/**
	 * Sets up the term for this pass: the neighbours ahead that do not come against the agent.
	 */
	public SeekSeparation(KB kb, OccInfo oi, SeekInfo si, Senses senses) {
		Point3d pos = oi.oa.getPos();
		for (OccAgent n : senses.getAllNearOccs()) {
			Point3d np = n.getPos();
			// Requires a non-null seekDir. Neighbours level or behind are skipped.
			if ((np.x - pos.x) * si.seekDir.x + (np.y - pos.y) * si.seekDir.y <= 0)
				continue;
			Vector3d nd = Senses.getSeekDir(n);
			// Opposing neighbours are left to lane following.
			if (nd != null && senses.getCounterflowStatus(kb, oi.oa, si, n, nd))
				continue;
			d_ahead.add(n);
		}
		// Negative settings are raised to 0. A step time of at least 0.5 s keeps the speed cap's
		// division bounded.
		d_gap = Math.max(0, oi.oa.getOcc().comfortDist);
		d_stepTime = Math.max(oi.oa.getOcc().reacTime, 0.5);
	}

	/**
	 * {cost, max speed} of dir; reports the agents followed closely to highCostOccs (may be null).
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, Vector3d dir,
			Consumer<OccAgent> highCostOccs) {
		double speed = oi.cache.maxVel;
		if (dir == null)
			return new double[] { 0, speed };
		Point3d pos = oi.oa.getPos();
		double cost = 0;
		double cap = speed;
		for (OccAgent n : d_ahead) {
			Point3d np = n.getPos();
			double px = np.x - pos.x, py = np.y - pos.y;
			double along = dir.x * px + dir.y * py;
			double r = oi.oa.getRadius() + n.getRadius();
			// Only neighbours ahead on dir whose bodies would meet sideways.
			if (along <= 0 || Math.abs(dir.x * py - dir.y * px) >= r)
				continue;
			double gap = Math.hypot(px, py) - r;
			double range = 2 * r;
			// Gaps of 2r or more have no effect.
			if (gap >= range)
				continue;
			Vector3d nv = n.getVel();
			// Allowed speed is the neighbour's forward speed plus the gap beyond the comfort
			// distance, closed over one step time. For example, 1 + (0.6 - 0.5)/0.5 = 1.2.
			double v = Math.max(0, nv.x * dir.x + nv.y * dir.y) + Math.max(0, gap - d_gap) / d_stepTime;
			cap = Math.min(cap, v);
			// Cost is 1 at contact or overlap and falls to 0 at a gap of 2r.
			cost = Math.max(cost, 1 - Math.max(0, gap) / range);
			if (highCostOccs != null)
				highCostOccs.accept(n);
		}
		return new double[] { cost, cap };
	}
}
