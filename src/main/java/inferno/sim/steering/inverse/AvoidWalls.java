package inferno.sim.steering.inverse;

import inferno.data2.PolygonShape;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Cost term for keeping clear of walls; also bends candidate directions along walls and may suggest
 * a facing.
 */
public class AvoidWalls {
	private final List<WingedEdge> d_walls;
	private final Point3d d_pos;
	private final double d_radius;
	private final double d_lookAhead;
	private final boolean d_polygon;

	/**
	 * Sets up the term for this pass.
	 */
	public AvoidWalls(KB kb, OccInfo oi, Senses senses, SeekInfo si) {
		d_walls = senses.walls;
		d_pos = oi.oa.getPos();
		// The body's enclosing radius when a shape is set.
		d_radius = oi.shapeGeom != null ? oi.shapeGeom.getEnclosingRadius() : oi.oa.getRadius();
		// Looks ahead at least 0.25 s of travel at top speed; at 1.2 m/s that is 0.3 m.
		d_lookAhead = oi.cache.maxVel * Math.max(oi.oa.getOcc().reacTime, 0.25);
		d_polygon = oi.oa.getOcc().bodyShape instanceof PolygonShape;
	}

	/**
	 * dir bent to slide along nearby walls; never null, zero-length if blocked, the same value when
	 * unchanged.
	 */
	public static Vector3d adjustDir(KB kb, OccAgent oa, Senses senses, Vector3d dir) {
		if (senses.wallSlider == null)
			return dir;
		Vector3d slid = senses.wallSlider.slide(dir, false);
		// The slider gives null when there is no way along the wall.
		if (slid == null)
			return new Vector3d();
		// Returns dir itself when sliding leaves it unchanged.
		if (slid.epsilonEquals(dir, 1e-9))
			return dir;
		double len = slid.length();
		if (len < 1e-9)
			return new Vector3d();
		slid.scale(1 / len);
		return slid;
	}

	/**
	 * {cost, max speed} of dir near walls: 1.0 when the look-ahead step takes the body into a wall it
	 * approaches, else up to 0.5 as the step nears a wall.
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, boolean isSeparating,
			Vector3d dir) {
		double speed = oi.cache.maxVel;
		if (dir == null || d_walls.isEmpty())
			return new double[] { 0, speed };
		Point3d next = new Point3d(d_pos.x + dir.x * d_lookAhead, d_pos.y + dir.y * d_lookAhead, d_pos.z);
		double cost = 0;
		for (WingedEdge w : d_walls) {
			double c1 = InvSteerUtil.segDist2d(next, w.base.n1.p, w.base.n2.p);
			// Walls more than two radii from the look-ahead point have no effect.
			if (c1 >= d_radius * 2)
				continue;
			double c0 = InvSteerUtil.segDist2d(d_pos, w.base.n1.p, w.base.n2.p);
			// Stepping into a wall while getting closer costs the full 1.0 at once. Moving
			// parallel to it or away does not.
			if (c1 < d_radius && c1 < c0 - 1e-9)
				return new double[] { 1.0, speed };
			if (c1 < c0)
				cost = Math.max(cost, 0.5 * (2 * d_radius - c1) / (2 * d_radius));
		}
		return new double[] { cost, speed };
	}

	/**
	 * The facing to use for the chosen direction: the direction itself for polygon bodies, null
	 * otherwise.
	 */
	public Vector3d getGoalOrient(Vector3d bestDir) {
		if (!d_polygon || bestDir == null || bestDir.lengthSquared() == 0)
			return null;
		Vector3d o = new Vector3d(bestDir);
		o.normalize();
		return o;
	}
}
