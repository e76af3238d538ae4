package inferno.sim.steering.inverse;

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
	private InvSteerUtil() {
	}

	/**
	 * The highest speed from which the agent can still stop within dist.
	 */
	public static double getMaxVelToStop(KB kb, OccInfo info, double dist, double currVel) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * One direction per angle in order: NaN gives null (stand still), otherwise seekDir turned about
	 * z by that angle.
	 */
	public static Vector3d[] generateSampleDirs(KB kb, OccAgent oa, Vector3d seekDir, double[] angles) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The InvSteerMeta of the agent's last Steer, or a default one (no raised priority, no memory).
	 */
	public static InvSteerMeta getSteerMeta(OccAgent oa) {
		Steer last = oa.getLastSteer();
		if (last != null && last.meta instanceof InvSteerMeta)
			return (InvSteerMeta) last.meta;
		return new InvSteerMeta(0, 0, Filters.rejectAll(), null, null);
	}

	/**
	 * Priority comparison of the agent (at oi.priority) with other: &gt;0 if the agent ranks higher, 0
	 * if equal.
	 */
	public static int compare(KB kb, OccInfo oi, OccAgent other) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * True if the moving agent should yield to the waiting one.
	 */
	public static boolean getYieldToIdler(KB kb, OccAgent mover, OccAgent idler) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Local density (persons per area) ahead of pos along velDir from the neighbours' positions.
	 */
	public static DensityResult getDensityFromSpacing(KB kb, OccInfo oi, Point3d pos, Vector2d velDir,
			List<Pair<OccAgent, Point3d>> agentInfo) {
		throw new UnsupportedOperationException("not written yet");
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
