package inferno.util;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * A multithreaded processor bound to one list of items, processed again at each call.
 */
public class MTListProcessor<T> extends MTProcessor {

	/**
	 * Null until setList is called.
	 */
	private List<T> d_list;

	/**
	 * A processor with nThreads workers from the pool and no list yet.
	 */
	public MTListProcessor(int nThreads, Schedule schedule, MTListProcessorPool pool) {
		super(nThreads, schedule, pool);
	}

	/**
	 * Sets the list to process; the list itself is kept, not a copy.
	 */
	public void setList(List<T> items) {
		// Changes the caller makes to this list later are seen by the next process call.
		d_list = items;
	}

	/**
	 * Runs proc over the current list in parallel and waits.
	 */
	public void process(IProc<T> proc) throws ExecutionException {
		// the list as it is now, so items added or removed since the last call are seen
		process(d_list, proc);
	}
}
