package inferno.sim.steering.inverse;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.WingedEdge;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathFilters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.util.Filters;

/**
 * What the agent perceives in one step: neighbours per filter and walls near the seek curve, with a
 * memory kept between steps.
 */
public class Senses {
	/** Dot product of two seek directions below which the agents are in counterflow (about 120 deg). */
	private static final double COUNTERFLOW_DOT = -0.5;

	private final Memory d_memory;
	private final Map<Integer, List<OccAgent>> d_nearOccs = new HashMap<>();
	/** Wall edges (no doors or exits) within the wall sensing radius. */
	final List<WingedEdge> walls = new ArrayList<>();
	/** Slides moves along the walls near the seek curve. */
	final WallSlider wallSlider;

	/**
	 * Senses neighbours for each filter and walls within wallSensingRadius, reusing memory.
	 */
	public Senses(KB kb, Memory memory, OccAgent oa, IParametric3D curve, WallSlider wallSlider,
			double wallSensingRadius, List<AgentFilter> agentFilters) {
		d_memory = memory;
		this.wallSlider = wallSlider;
		Occupant occ = oa.getOcc();
		Point3d pos = oa.getPos();
		// Tangent at the agent, flattened. A zero tangent falls back to the facing direction.
		Vector3d ahead = curve.getTangent(0);
		ahead.z = 0;
		if (ahead.lengthSquared() == 0)
			ahead = new Vector3d(oa.getDirFacing());
		for (AgentFilter af : agentFilters) {
			List<OccAgent> found = new ArrayList<>();
			double r = af.radius;
			// Searches at least 1 m up and down so nearby agents of any height are found.
			double h = Math.max(occ.height, 1.0);
			AABox box = new AABox(new Point3d(pos.x - r, pos.y - r, pos.z - h),
					new Point3d(pos.x + r, pos.y + r, pos.z + h));
			// A null accept takes every agent.
			Predicate<OccAgent> accept = af.accept == null ? Filters.acceptAll() : af.accept;
			for (OccAgent other : kb.findOccs(box, accept, false)) {
				if (other == oa || other.isDone())
					continue;
				Point3d op = other.getPos();
				// Distance to the other's body edge, so a large neighbour counts once its edge is
				// within r.
				double dist = InvSteerUtil.dist2d(pos, op) - other.getRadius();
				if (dist > r)
					continue;
				// The field of view applies only when narrower than a full circle. Agents within
				// own radius are always sensed, which also keeps the to vector non-zero.
				if (af.fieldOfView < 2 * Math.PI && dist > oa.getRadius()) {
					Vector3d to = new Vector3d(op.x - pos.x, op.y - pos.y, 0);
					double cos = to.dot(ahead) / (to.length() * Math.max(ahead.length(), 1e-12));
					// Clamped so rounding cannot push acos out of range into NaN.
					if (Math.acos(Math.max(-1, Math.min(1, cos))) > af.fieldOfView / 2)
						continue;
				}
				found.add(other);
			}
			// A second filter with the same id replaces the first one's result.
			d_nearOccs.put(af.id, found);
		}
		if (wallSensingRadius > 0 && occ.tri != null) {
			// Only boundaries reached across unblocked triangles are collected; doors and exits
			// are not walls.
			for (Mesh.EdgeDist ed : kb.getMesh().getCloseBoundaries(occ.tri, pos, occ.curNode,
					wallSensingRadius, PathFilters.filterTris(t -> t.blockCount == 0)))
				if (!ed.edge.isDoor() && !ed.edge.isExit())
					walls.add(ed.edge);
		}
	}

	/**
	 * The memory to carry to the next step.
	 */
	public Memory getMemory() {
		return d_memory;
	}

	/**
	 * The neighbours sensed under the filter with that id.
	 */
	public Collection<OccAgent> getNearOccs(int filterId, OccInfo oi) {
		List<OccAgent> l = d_nearOccs.get(filterId);
		// Unknown ids give an empty list.
		return l == null ? Collections.emptyList() : l;
	}

	/**
	 * All the neighbours sensed, under any filter.
	 */
	Collection<OccAgent> getAllNearOccs() {
		// With one filter its own list is returned, not a copy. Otherwise the lists are merged
		// without duplicates.
		if (d_nearOccs.size() == 1)
			return d_nearOccs.values().iterator().next();
		List<OccAgent> all = new ArrayList<>();
		for (List<OccAgent> l : d_nearOccs.values())
			for (OccAgent a : l)
				if (!all.contains(a))
					all.add(a);
		return all;
	}

	/**
	 * True if other moves against self's seek direction.
	 */
	public boolean getCounterflowStatus(KB kb, OccAgent self, SeekInfo si, OccAgent other,
			Vector3d otherSeekDir) {
		if (si.seekDir == null || otherSeekDir == null)
			return false;
		double l1 = Math.hypot(si.seekDir.x, si.seekDir.y);
		double l2 = Math.hypot(otherSeekDir.x, otherSeekDir.y);
		if (l1 == 0 || l2 == 0)
			return false;
		// Compared in xy only; z is ignored.
		return (si.seekDir.x * otherSeekDir.x + si.seekDir.y * otherSeekDir.y) / (l1 * l2) < COUNTERFLOW_DOT;
	}

	/**
	 * Another agent's current seek direction, or null if unknown.
	 */
	public static Vector3d getSeekDir(OccAgent oa) {
		Vector3d d = oa.getSeekDir();
		// A zero direction counts as unknown.
		return d == null || d.lengthSquared() == 0 ? null : d;
	}

	/**
	 * A request to sense neighbours: an id to read the result back, an accept predicate, a radius and
	 * a field of view.
	 */
	public static class AgentFilter {
		/** Id to read the result back. */
		public final int id;
		/** Which agents are accepted. */
		public final Predicate<OccAgent> accept;
		/** Sensing radius. */
		public final double radius;
		/** Field of view in radians. */
		public final double fieldOfView;

		/**
		 * Stores the parts.
		 */
		public AgentFilter(int id, Predicate<OccAgent> accept, double radius, double fieldOfView) {
			this.id = id;
			this.accept = accept;
			this.radius = radius;
			this.fieldOfView = fieldOfView;
		}
	}

	/**
	 * What Senses remembers from one step to the next.
	 */
	public static class Memory implements Serializable {
		private static final long serialVersionUID = 1L;
	}
}
