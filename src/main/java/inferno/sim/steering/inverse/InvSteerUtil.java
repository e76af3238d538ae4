package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.Steer;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * Shared helpers of inverse steering: stopping speed, sample directions, the step-to-step meta,
 * priority comparison and yielding, and local density.
 */
public class InvSteerUtil {
	/** Radius ahead of the agent within which neighbours count for the local density. */
	private static final double DENSITY_RADIUS = 2.0;

	private InvSteerUtil() {
	}

	/**
	 * The highest speed from which the agent can still stop within dist.
	 */
	public static double getMaxVelToStop(KB kb, OccInfo info, double dist, double currVel) {
		// A non-positive distance gives 0, so the square root never sees a negative value.
		if (dist <= 0)
			return 0;
		// Constant deceleration a stops from v within v^2 / (2a). For a = 2 and dist = 1 this
		// gives v = 2, which is then capped at the pass's maxVel.
		double v = Math.sqrt(2 * info.oa.getMaxStopAccel(kb) * dist);
		return Math.min(v, info.cache.maxVel);
	}

	/**
	 * One direction per angle in order: NaN gives null (stand still), otherwise seekDir turned about
	 * z by that angle.
	 */
	public static Vector3d[] generateSampleDirs(KB kb, OccAgent oa, Vector3d seekDir, double[] angles) {
		Vector3d[] dirs = new Vector3d[angles.length];
		for (int i = 0; i < angles.length; i++) {
			// Leaves the slot null, so the result keeps the same indices as angles.
			if (Double.isNaN(angles[i]))
				continue;
			double c = Math.cos(angles[i]);
			double s = Math.sin(angles[i]);
			// Rotation about z with z dropped, so directions are horizontal. For example, seekDir
			// (1,0) turned by pi/2 gives (0,1).
			Vector3d d = new Vector3d(seekDir.x * c - seekDir.y * s, seekDir.x * s + seekDir.y * c, 0);
			double len = d.length();
			// A zero seekDir gives a zero vector, left unscaled so there is no division by zero.
			if (len > 0)
				d.scale(1 / len);
			dirs[i] = d;
		}
		return dirs;
	}

	/**
	 * The InvSteerMeta of the agent's last Steer, or a default one (no raised priority, no memory).
	 */
	public static InvSteerMeta getSteerMeta(OccAgent oa) {
		Steer last = oa.getLastSteer();
		if (last != null && last.meta instanceof InvSteerMeta)
			return (InvSteerMeta) last.meta;
		// Times of 0 make this meta invalid from time 0 on. rejectAll means no agent counts for
		// raised priority.
		return new InvSteerMeta(0, 0, Filters.rejectAll(), null, null);
	}

	/**
	 * Priority comparison of the agent (at oi.priority) with other: &gt;0 if the agent ranks higher, 0
	 * if equal. A raised priority counts only against the agents of the raised-priority filter.
	 */
	public static int compare(KB kb, OccInfo oi, OccAgent other) {
		double mine = oi.priority;
		// A locally highest priority is lowered for agents outside the filter, so it only wins
		// against those in it. A null filter keeps it against everyone.
		if (OccPriority.isLocallyHighest(mine) && oi.raisedPriorityFilter != null
				&& !oi.raisedPriorityFilter.test(other))
			mine = OccPriority.lower(mine);
		return OccPriority.compareLevels(mine, other.getPriority(kb));
	}

	/**
	 * True if the moving agent should yield to the waiting one (the waiter ranks at least as high).
	 */
	public static boolean getYieldToIdler(KB kb, OccAgent mover, OccAgent idler) {
		// Ties go to the waiting agent (>= 0).
		return idler.isWaiting(kb)
				&& OccPriority.compareLevels(idler.getPriority(kb), mover.getPriority(kb)) >= 0;
	}

	/**
	 * Local density (persons per area) ahead of pos along velDir from the neighbours' positions: the
	 * neighbours in the half disc of radius 2 ahead over the area of that half disc.
	 */
	public static DensityResult getDensityFromSpacing(KB kb, OccInfo oi, Point3d pos, Vector2d velDir,
			List<Pair<OccAgent, Point3d>> agentInfo) {
		int count = 0;
		for (Pair<OccAgent, Point3d> p : agentInfo) {
			if (p.v1 == oi.oa)
				continue;
			double dx = p.v2.x - pos.x;
			double dy = p.v2.y - pos.y;
			// Counts only neighbours strictly ahead (positive dot with velDir) within the radius;
			// those exactly abeam do not count. One agent may add several persons through
			// getCorrespondingOccCount.
			if (dx * dx + dy * dy <= DENSITY_RADIUS * DENSITY_RADIUS && dx * velDir.x + dy * velDir.y > 0)
				count += p.v1.getCorrespondingOccCount();
		}
		// The half disc of radius 2 has area 2*pi, about 6.28 m^2, so 3 persons give about 0.48
		// per m^2.
		return new DensityResult(count == 0 ? 0 : count / (Math.PI * DENSITY_RADIUS * DENSITY_RADIUS / 2));
	}

	/** Distance between two points in the xy plane. */
	static double dist2d(Point3d a, Point3d b) {
		double dx = a.x - b.x;
		double dy = a.y - b.y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/** Distance in the xy plane from p to the segment a-b. */
	static double segDist2d(Point3d p, Point3d a, Point3d b) {
		double ex = b.x - a.x, ey = b.y - a.y;
		double len2 = ex * ex + ey * ey;
		// A zero-length segment measures to a.
		double t = len2 == 0 ? 0 : ((p.x - a.x) * ex + (p.y - a.y) * ey) / len2;
		// Clamped so the nearest point stays on the segment, not its line.
		t = Math.max(0, Math.min(1, t));
		double dx = a.x + t * ex - p.x, dy = a.y + t * ey - p.y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Earliest time t &gt;= 0 at which |p + v t| = r in the xy plane (p the other's offset, v its
	 * relative velocity), 0 if already closer than r, infinite if never.
	 */
	static double timeToContact(double px, double py, double vx, double vy, double r) {
		double c = px * px + py * py - r * r;
		// Already within r: contact is now.
		if (c <= 0)
			return 0;
		double a = vx * vx + vy * vy;
		double b = px * vx + py * vy;
		// No relative motion, or moving apart or sideways (b >= 0), never closes the gap.
		if (a == 0 || b >= 0)
			return Double.POSITIVE_INFINITY;
		double disc = b * b - a * c;
		if (disc < 0)
			return Double.POSITIVE_INFINITY;
		// Smaller root of a t^2 + 2b t + c = 0. With p = (5,0), v = (-1,0) and r = 1: c = 24, b =
		// -5, disc = 1, so t = 4.
		return (-b - Math.sqrt(disc)) / a;
	}

	/**
	 * Result of getDensityFromSpacing.
	 */
	public static class DensityResult {
		/** The density found (0 when no neighbours count). */
		public final double density;

		/**
		 * @param density the density found
		 */
		public DensityResult(double density) {
			this.density = density;
		}
	}
}
