package inferno.sim.profiling;

import java.io.PrintStream;
import java.io.Serializable;

/**
 * Wall-clock profiler that accumulates the time spent in named sections. Sections nest and may be
 * begun and ended many times.
 */
public class TimeAccum implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * An empty profiler.
	 */
	public TimeAccum() {
	}

	/**
	 * Starts timing the section.
	 */
	public void begin(String section) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Stops timing the section and adds the elapsed time.
	 */
	public void end(String section) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The accumulated seconds of the section.
	 */
	public double getTime(String section) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Prints the breakdown of the sections under rootSection.
	 */
	public void printSummary(PrintStream out, String rootSection) {
		throw new UnsupportedOperationException("not written yet");
	}
}
