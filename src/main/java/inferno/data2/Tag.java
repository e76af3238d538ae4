package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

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

	/** The ids of the agents that carry the tag now. */
	private final BitSet d_tagged = new BitSet();

	/** The per-agent records, by agent id. */
	private final Map<Integer, TagInfo> d_info = new HashMap<>();

	public Tag(String name, String desc, boolean predefined) {
		this.name = name;
		this.desc = desc;
		this.predefined = predefined;
	}

	/** Adds this tag to the agent at time. */
	public synchronized void tag(double time, OccAgent agent) {
		// The record outlives untag, so tLastTagged keeps the last tagging time even after the tag
		// is removed. Every method locks the tag, keeping the bitset and map consistent.
		getInfo(agent).tLastTagged = time;
		d_tagged.set(agent.getId());
	}

	/** Removes this tag from the agent at time. */
	public synchronized void untag(double time, OccAgent agent) {
		// Only the bitset is cleared. The TagInfo and its time stay.
		d_tagged.clear(agent.getId());
	}

	/** True when the agent carries the tag now. */
	public synchronized boolean isTagged(OccAgent agent) {
		// An agent never tagged reads as false.
		return d_tagged.get(agent.getId());
	}

	/** The per-agent record (never null). */
	public synchronized TagInfo getInfo(OccAgent agent) {
		// The record is created on first access, so merely asking about an agent adds an entry for
		// it.
		return d_info.computeIfAbsent(agent.getId(), id -> new TagInfo());
	}
}
