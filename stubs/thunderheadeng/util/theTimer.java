/*
 * Stand-in for the maker's utility library class thunderheadeng.util.theTimer: a small working
 * replacement with only the members this project calls.
 */
package thunderheadeng.util;

/**
 * Wall-clock stopwatch, started when created.
 */
public class theTimer {

	private long d_start;

	/**
	 * A started stopwatch.
	 */
	public theTimer() {
		reset();
	}

	/**
	 * Restarts the stopwatch.
	 */
	public void reset() {
		d_start = System.nanoTime();
	}

	/**
	 * Seconds since the last reset.
	 */
	public double curr() {
		return (System.nanoTime() - d_start) * 1e-9;
	}
}
