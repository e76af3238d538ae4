package inferno.sim.steering.inverse;

import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * What the agent perceives in one step: neighbours per filter and walls near the seek curve, with a
 * memory kept between steps.
 */
public class Senses {
	private final Memory d_memory;

	/**
	 * Senses neighbours for each filter and walls within wallSensingRadius, reusing memory.
	 */
	public Senses(KB kb, Memory memory, OccAgent oa, IParametric3D curve, WallSlider wallSlider,
			double wallSensingRadius, List<AgentFilter> agentFilters) {
		throw new UnsupportedOperationException("not written yet");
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
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * True if other moves against self's seek direction.
	 */
	public boolean getCounterflowStatus(KB kb, OccAgent self, SeekInfo si, OccAgent other,
			Vector3d otherSeekDir) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Another agent's current seek direction, or null if unknown.
	 */
	public static Vector3d getSeekDir(OccAgent oa) {
		throw new UnsupportedOperationException("not written yet");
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
