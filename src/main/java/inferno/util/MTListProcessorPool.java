package inferno.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared pool of worker threads used by all multithreaded processors of a run.
 */
public class MTListProcessorPool {

	/**
	 * Counts across all pools, so worker names stay unique in the process even after threads are
	 * stopped and new ones started.
	 */
	private static final AtomicInteger s_threadNum = new AtomicInteger();

	/** The worker threads, started on first use; null when there are none. */
	private ExecutorService d_executor;

	/**
	 * A pool with no threads yet.
	 */
	public MTListProcessorPool() {
	}

	/**
	 * Runs task on a pool thread, starting the threads when there are none.
	 */
	synchronized <V> Future<V> submit(Callable<V> task) {
		if (d_executor == null) {
			// daemon threads, so idle workers never keep the process alive
			d_executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "inferno-worker-" + s_threadNum.incrementAndGet());
				t.setDaemon(true);
				return t;
			});
		}
		// A cached pool makes a new thread whenever none is idle, so it has no size limit; callers
		// bound their load by how many tasks they submit.
		return d_executor.submit(task);
	}

	/**
	 * Stops and discards all pool threads. A later run starts new ones.
	 */
	public synchronized void stopAndClearThreads() {
		if (d_executor != null) {
			// Interrupts the running workers and does not wait for them to finish.
			d_executor.shutdownNow();
			d_executor = null;
		}
	}
}
