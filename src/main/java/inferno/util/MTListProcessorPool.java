package inferno.util;

/**
 * The shared pool of worker threads used by all multithreaded processors of a run.
 */
public class MTListProcessorPool {

	/**
	 * A pool with no threads yet.
	 */
	public MTListProcessorPool() {
	}

	/**
	 * Stops and discards all pool threads.
	 */
	public void stopAndClearThreads() {
		throw new UnsupportedOperationException("not written yet");
	}
}
