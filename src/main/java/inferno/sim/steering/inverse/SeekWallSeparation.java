package inferno.sim.steering.inverse;

import inferno.data2.WingedEdge;
import inferno.sim.KB;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Cost term that keeps a layer of space (the occupant's boundary layer) from walls while seeking.
 */
public class SeekWallSeparation {
	private final Senses d_senses;
	private final Point3d d_pos;
	private final double d_radius;
	private final double d_layer;
	private final double d_lookAhead;

	/**
	 * Sets up the term for this pass.
	 */
	public SeekWallSeparation(KB kb, OccInfo oi, SeekInfo si, Senses senses) {
		d_senses = senses;
		d_pos = oi.oa.getPos();
		d_radius = oi.oa.getRadius();
		d_layer = Math.max(0, oi.oa.getOcc().boundaryLayer);
		// Look-ahead is maxVel times the reaction time, at least 0.25 s.
		d_lookAhead = oi.cache.maxVel * Math.max(oi.oa.getOcc().reacTime, 0.25);
	}

	/**
	 * How far walls must be sensed: the body, its boundary layer and one second of travel.
	 */
	public static double getWallSensingRadius(KB kb, OccInfo oi, double fieldOfView) {
		return oi.oa.getRadius() + Math.max(0, oi.oa.getOcc().boundaryLayer) + oi.cache.maxVel;
	}

	/**
	 * {cost, max speed} of dir: up to 1 as the look-ahead step brings the body closer to a wall than
	 * its layer, 1 for a step that ends with the body in a wall; else 0 for a step that keeps or
	 * increases the distance.
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, Vector3d dir) {
		// A zero layer turns this term off.
		if (dir == null || d_layer == 0)
			return new double[] { 0, oi.cache.maxVel };
		Point3d next = new Point3d(d_pos.x + dir.x * d_lookAhead, d_pos.y + dir.y * d_lookAhead, d_pos.z);
		double cost = 0;
		for (WingedEdge w : d_senses.walls) {
			double c = InvSteerUtil.segDist2d(next, w.base.n1.p, w.base.n2.p) - d_radius;
			// c0 is capped at the layer, so moves that stay farther off than the layer cost
			// nothing.
			double c0 = Math.min(d_layer, InvSteerUtil.segDist2d(d_pos, w.base.n1.p, w.base.n2.p) - d_radius);
			// The 1e-9 keeps a step running parallel to a wall from costing.
			if (c < 0 || c < c0 - 1e-9)
				cost = Math.max(cost, c < 0 ? 1 : (c0 - c) / d_layer);
		}
		return new double[] { cost, oi.cache.maxVel };
	}
}
