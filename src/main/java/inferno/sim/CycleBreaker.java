package inferno.sim;

import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Detects and breaks cycles of agents waiting on each other, run at its own interval. An agent
 * waits on another when it stands still and its last Steer names that one as the agent it avoids;
 * when such waits close a loop, the member with the lowest id is chosen to push through (reactive
 * steering gives it a free pass against the members of its cycle) for as long as it still avoids a
 * member of that cycle.
 */
public class CycleBreaker implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Seconds between resolve calls. */
	private static final double UPDATE_INTERVAL = 1.0;
	/** Speed below which an agent counts as standing. */
	private static final double STILL_SPEED = 0.05;

	/** Each chosen breaker with the cycle it breaks. */
	private Map<OccAgent, List<OccAgent>> d_breakers = new HashMap<>();

	/** Simulation-time interval between resolve calls (<= 0 means never). */
	public static double getUpdateInterval(List<OccAgent> agents)
	{
		// A fixed interval, whatever the agents.
		return UPDATE_INTERVAL;
	}

	/** Finds and breaks waiting cycles among the agents. */
	public void resolve(KB kb, double dt, List<OccAgent> agents)
	{
		Map<OccAgent, OccAgent> avoids = new IdentityHashMap<>();
		Map<OccAgent, OccAgent> waitsOn = new IdentityHashMap<>();
		for (OccAgent a : agents) {
			// Done or inactive agents neither wait nor keep a breaker pushing.
			if (a.isDone() || !a.isActive())
				continue;
			Steer s = a.getLastSteer();
			// Only the first avoided occupant counts.
			if (s == null || s.avoidOccs == null || s.avoidOccs.length == 0 || s.avoidOccs[0] == null)
				continue;
			// Recorded for moving agents too, so a breaker that is pushing through can keep its
			// cycle.
			avoids.put(a, s.avoidOccs[0]);
			// Waiting needs both the actual and the steered speed at most 0.05; a steer without
			// vel counts as still.
			if (a.getVel().length() <= STILL_SPEED && (s.vel == null || s.vel.length() <= STILL_SPEED))
				waitsOn.put(a, s.avoidOccs[0]);
		}
		Map<OccAgent, List<OccAgent>> breakers = new HashMap<>();
		Map<OccAgent, Integer> visited = new IdentityHashMap<>();
		int walk = 0;
		// Each agent waits on at most one other, so every walk ends at null, at an agent visited
		// earlier, or in a loop.
		for (OccAgent start : waitsOn.keySet()) {
			if (visited.containsKey(start))
				continue;
			++walk;
			List<OccAgent> chain = new ArrayList<>();
			OccAgent a = start;
			while (a != null && !visited.containsKey(a)) {
				visited.put(a, walk);
				chain.add(a);
				a = waitsOn.get(a);
			}
			// a loop closes only when the walk comes back onto its own chain
			if (a == null || visited.get(a) != walk)
				continue;
			List<OccAgent> cycle = new ArrayList<>(chain.subList(chain.indexOf(a), chain.size()));
			// An agent waiting on itself is not a cycle.
			if (cycle.size() < 2)
				continue;
			// The lowest id breaks the cycle; on equal ids the first in the cycle is kept.
			OccAgent breaker = cycle.get(0);
			for (OccAgent c : cycle)
				if (c.getId() < breaker.getId())
					breaker = c;
			// Unmodifiable, so callers of getCycleToBreak cannot change it.
			breakers.put(breaker, Collections.unmodifiableList(cycle));
		}
		// a breaker keeps its cycle while it still avoids a member of it (pushing through)
		for (Map.Entry<OccAgent, List<OccAgent>> e : d_breakers.entrySet()) {
			OccAgent b = e.getKey();
			// A breaker chosen again this round, or done, is not carried over.
			if (breakers.containsKey(b) || b.isDone())
				continue;
			boolean inCycle = false;
			for (List<OccAgent> c : breakers.values())
				inCycle |= c.contains(b);
			// A breaker in a new cycle follows the new choice; otherwise it keeps its old cycle
			// only while it still avoids a member of it.
			if (!inCycle && e.getValue().contains(avoids.get(b)))
				breakers.put(b, e.getValue());
		}
		// The whole set is replaced on every call.
		d_breakers = breakers;
	}

	/** Whether oa is the agent chosen to break a blocking cycle now. */
	public boolean isCycleBreaker(OccAgent oa)
	{
		return d_breakers.containsKey(oa);
	}

	/** The agents forming the cycle that oa must break (empty if none). */
	public Collection<OccAgent> getCycleToBreak(OccAgent oa)
	{
		List<OccAgent> c = d_breakers.get(oa);
		// Agents that are not breakers get an empty, immutable collection.
		return c == null ? Collections.emptyList() : c;
	}
}
