package inferno.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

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
		// a snapshot, so indexes hold while the workers run
		List<T> list = new ArrayList<>(items);
		int count = list.size();
		// At least one worker even for an empty list, and never more than there are items: 3 items
		// with 8 threads gives 3 workers.
		int nWorkers = Math.max(1, Math.min(d_nThreads, count));
		AtomicInteger next = new AtomicInteger();
		AtomicBoolean failed = new AtomicBoolean();

		// DYNAMIC: each worker takes the next unprocessed item until none are left
		Callable<Void> worker = () -> {
			int i;
			// The failure check comes before claiming an index, so no new item starts after a
			// failure. getAndIncrement gives each index to exactly one worker; overshooting count
			// only ends the loop.
			while (!failed.get() && (i = next.getAndIncrement()) < count) {
				try {
					proc.process(list.get(i), i, count);
				} catch (Throwable t) {
					failed.set(true);
					throw t;
				}
			}
			return null;
		};

		// the calling thread is one of the workers
		List<Future<?>> futures = new ArrayList<>();
		// Starts at 1 because the calling thread runs the last worker itself.
		for (int w = 1; w < nWorkers; w++) {
			futures.add(d_pool.submit(worker));
		}
		ExecutionException failure = null;
		try {
			worker.call();
		} catch (Throwable t) {
			// The caller's own failure is wrapped like a pool thread's and is kept over any later
			// one.
			failure = new ExecutionException(t);
		}

		boolean interrupted = false;
		// Waits for every submitted worker even after a failure, so no worker is still calling
		// proc when this returns. An interrupt is remembered and the wait resumes.
		for (Future<?> f : futures) {
			while (true) {
				try {
					f.get();
					break;
				} catch (InterruptedException e) {
					interrupted = true;
				} catch (ExecutionException e) {
					if (failure == null) {
						failure = e;
					}
					break;
				}
			}
		}
		if (interrupted) {
			// Restores the interrupt status that was swallowed while waiting.
			Thread.currentThread().interrupt();
		}
		if (failure != null) {
			throw failure;
		}
	}
}
