package inferno.sim.steering.inverse;

import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Separation from nearby agents: whether the agent is too close to others and should move apart,
 * the push-away vector, a cost term while separating, and the agents that cause it.
 */
public class IdleSeparation {
	private final double d_sepDist;
	/** True to separate while seeking too, not only while waiting or arrived. */
	private final boolean d_always;
	private final List<OccAgent> d_influencing = new ArrayList<>();
	private final Vector3d d_moveVec = new Vector3d();
	private boolean d_separating;

	/**
	 * Creates the separation helper for the agent; always true separates while seeking too.
	 */
	public IdleSeparation(KB kb, OccAgent oa, boolean always) {
		// A negative comfort distance is treated as 0.
		d_sepDist = Math.max(0, oa.getOcc().comfortDist);
		d_always = always;
	}

	/**
	 * Radius within which neighbours must be sensed for separation.
	 */
	public double getSensingRadius(KB kb, OccInfo oi) {
		return oi.oa.getRadius() + d_sepDist;
	}

	/**
	 * The wanted gap to neighbours.
	 */
	public double getSepDist() {
		return d_sepDist;
	}

	/**
	 * Evaluates separation for this pass: an agent that waits or has arrived moves apart from the
	 * neighbours closer than the separation gap.
	 */
	public void init(KB kb, WallSlider wallSlider, OccInfo oi, SeekInfo seekInfo, Senses senses) {
		d_influencing.clear();
		d_moveVec.set(0, 0, 0);
		d_separating = false;
		// State is reset first, so a skipped pass never keeps the last push. Unless d_always is
		// set, an agent seeking and not waiting does not separate.
		if (!d_always && seekInfo.seeking && !oi.oa.isWaiting(kb))
			return;
		Point3d pos = oi.oa.getPos();
		for (OccAgent n : senses.getAllNearOccs()) {
			if (oi.collisionFilter != null && !oi.collisionFilter.test(n))
				continue;
			Point3d np = n.getPos();
			double dist = InvSteerUtil.dist2d(pos, np);
			// Gap is edge to edge; it is negative when bodies overlap.
			double gap = dist - oi.oa.getRadius() - n.getRadius();
			if (gap >= d_sepDist)
				continue;
			d_influencing.add(n);
			// The push grows with the intrusion: sepDist 0.5 and gap 0.1 weight it 0.4.
			double w = d_sepDist - gap;
			if (dist > 1e-9) {
				d_moveVec.x += (pos.x - np.x) / dist * w;
				d_moveVec.y += (pos.y - np.y) / dist * w;
			} else {
				// same spot: split by id so the two move opposite ways
				d_moveVec.x += oi.oa.getId() < n.getId() ? w : -w;
			}
		}
		d_separating = !d_influencing.isEmpty();
	}

	/**
	 * True when the agent must move away from neighbours now.
	 */
	public boolean isSeparating() {
		return d_separating;
	}

	/**
	 * The neighbours that cause the separation.
	 */
	public Collection<OccAgent> getInfluencingOccs() {
		// The live list, cleared by the next init.
		return d_influencing;
	}

	/**
	 * A new vector pointing away from the neighbours (zero if none).
	 */
	public Vector3d getMoveVec() {
		return new Vector3d(d_moveVec);
	}

	/**
	 * {cost, max speed} of dir while separating: 0 along the push-away vector up to 1 against it,
	 * 0.5 for standing still; reports the neighbours dir moves toward to highCostOccs (may be null).
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, Vector3d dir,
			Consumer<OccAgent> highCostOccs) {
		double len = Math.hypot(d_moveVec.x, d_moveVec.y);
		// Standing, or having nothing to push away from, costs 0.5 at speed 0.
		if (dir == null || len == 0)
			return new double[] { 0.5, 0 };
		// For a unit dir, this is the cosine to the push, so a perpendicular dir costs 0.5.
		double dot = (dir.x * d_moveVec.x + dir.y * d_moveVec.y) / len;
		if (highCostOccs != null) {
			Point3d pos = oi.oa.getPos();
			for (OccAgent n : d_influencing) {
				Point3d np = n.getPos();
				if (dir.x * (np.x - pos.x) + dir.y * (np.y - pos.y) > 0)
					highCostOccs.accept(n);
			}
		}
		return new double[] { (1 - dot) / 2, oi.cache.maxVel };
	}
}
