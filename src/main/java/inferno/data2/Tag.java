package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * A named label put on occupants and rooms, recording when each agent was last tagged.
 */
public class Tag implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Per-agent state of one tag.
	 */
	public static class TagInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The simulation time the agent was last tagged; not finite when never. */
		public double tLastTagged = Double.NaN;
	}

	/** The tag's name. */
	public final String name;

	/** The description. */
	public final String desc;

	/** True for the built-in tags. */
	public final boolean predefined;

	public Tag(String name, String desc, boolean predefined) {
		this.name = name;
		this.desc = desc;
		this.predefined = predefined;
	}

	/** Adds this tag to the agent at time. */
	public void tag(double time, OccAgent agent) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Removes this tag from the agent at time. */
	public void untag(double time, OccAgent agent) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** True when the agent carries the tag now. */
	public boolean isTagged(OccAgent agent) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The per-agent record (never null). */
	public TagInfo getInfo(OccAgent agent) {
		throw new UnsupportedOperationException("not written yet");
	}
}
