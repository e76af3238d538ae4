package inferno.sim.profiling;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wall-clock profiler that accumulates the time spent in named sections. Sections nest and may be
 * begun and ended many times. A section's parent is the section open on the same thread when it was
 * first begun.
 */
public class TimeAccum implements Serializable {
	static final long serialVersionUID = 1L;

	/** Accumulated nanoseconds per section, in the order first begun. */
	private final Map<String, Long> d_total = new LinkedHashMap<>();
	/** The parent of each section (absent for a top-level section). */
	private final Map<String, String> d_parent = new HashMap<>();
	/** Start time of each open section (not kept across a snapshot: times are per process). */
	private transient Map<String, Long> d_start;
	/** The open sections of each thread, innermost last. */
	private transient ThreadLocal<Deque<String>> d_open;

	/**
	 * An empty profiler.
	 */
	public TimeAccum() {
	}

	/**
	 * Both transient fields are null after deserialization and are made here on first use. Open
	 * sections and start times start empty.
	 */
	private Map<String, Long> starts() {
		if (d_start == null) {
			d_start = new HashMap<>();
		}
		return d_start;
	}

	private Deque<String> openSections() {
		if (d_open == null) {
			// Each thread gets its own stack of open sections.
			d_open = ThreadLocal.withInitial(ArrayDeque::new);
		}
		return d_open.get();
	}

	/**
	 * Starts timing the section.
	 */
	public synchronized void begin(String section) {
		Deque<String> open = openSections();
		// The parent is set only at a section's first begin; beginning it later under another
		// section does not move it.
		if (!d_total.containsKey(section)) {
			d_total.put(section, 0L);
			String parent = open.peekLast();
			// A section begun inside itself gets no parent. That would make print recurse without
			// end.
			if (parent != null && !parent.equals(section)) {
				d_parent.put(section, parent);
			}
		}
		// Beginning a section that is already open restarts its timer, so the time since the
		// earlier begin is lost.
		starts().put(section, System.nanoTime());
		open.addLast(section);
	}

	/**
	 * Stops timing the section and adds the elapsed time.
	 */
	public synchronized void end(String section) {
		Long start = starts().remove(section);
		// Ending a section that is not open adds nothing.
		if (start != null) {
			d_total.merge(section, System.nanoTime() - start, Long::sum);
		}
		// The latest occurrence is removed, so an end out of nesting order still takes the right
		// entry.
		openSections().removeLastOccurrence(section);
	}

	/**
	 * The accumulated seconds of the section, including the running time when it is open.
	 */
	public synchronized double getTime(String section) {
		Long nanos = d_total.get(section);
		if (nanos == null) {
			return 0;
		}
		Long start = starts().get(section);
		if (start != null) {
			nanos += System.nanoTime() - start;
		}
		return nanos * 1e-9;
	}

	/**
	 * Prints the breakdown of the sections under rootSection.
	 */
	public synchronized void printSummary(PrintStream out, String rootSection) {
		print(out, rootSection, getTime(rootSection), "");
	}

	private void print(PrintStream out, String section, double rootTime, String indent) {
		double t = getTime(section);
		// A root with zero time shows every section as 0%.
		double pct = rootTime > 0 ? 100 * t / rootTime : 0;
		out.printf("%s%s: %.3f s (%.1f%%)%n", indent, section, t, pct);
		// A parent is always a section that existed before the child's first begin, so the links
		// have no cycle and the recursion ends.
		for (String child : d_total.keySet()) {
			if (section.equals(d_parent.get(child))) {
				print(out, child, rootTime, indent + "  ");
			}
		}
	}
}
