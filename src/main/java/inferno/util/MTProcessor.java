package inferno.util;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Runs a callback over the items of a list on the worker threads of a pool.
 */
public class MTProcessor {

	/**
	 * Per-item callback of the multithreaded processors.
	 */
	public static interface IProc<T> {
		/**
		 * Processes one item; index is its position and count the size of the list.
		 */
		public abstract void process(T item, int index, int count);
	}

	/**
	 * How the items are shared out among the worker threads.
	 */
	public static enum Schedule {
		/** Workers take the next item as they finish one. */
		DYNAMIC;
	}

	private final int d_nThreads;
	private final Schedule d_schedule;
	private final MTListProcessorPool d_pool;

	/**
	 * A processor with nThreads workers from the pool.
	 */
	public MTProcessor(int nThreads, Schedule schedule, MTListProcessorPool pool) {
		d_nThreads = nThreads;
		d_schedule = schedule;
		d_pool = pool;
	}

	/**
	 * Calls proc for every item in parallel and waits; a worker failure is thrown as an
	 * ExecutionException.
	 */
	public <T> void process(List<T> items, IProc<T> proc) throws ExecutionException {
		throw new UnsupportedOperationException("not written yet");
	}
}
