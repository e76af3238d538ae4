/*
 * Checks small shared utilities: BigDecimal counter comparisons and arithmetic, a reversed stream,
 * and the thread-pool list processors. The processor tests share one MTListProcessorPool per test
 * and stop its threads in finally blocks. They confirm that each run reads the list as it is at
 * that moment, that the pool starts again after its threads stop, and that a worker's exception
 * reaches the caller.
 */
package inferno.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Test;

import inferno.util.MTProcessor.Schedule;

public class UtilFoundationsTest {

	private static BigDecimal bd(String s) {
		return new BigDecimal(s);
	}

	@Test
	public void counterComparisonsFollowTheirOperator() {
		// The predicates hold 3.0, with scale 1, while the inputs differ in scale; the expected
		// answers come from compareTo, so "3" and "3.00" both count as equal.
		BigDecimal three = BigDecimal.valueOf(3.0);
		for (String v : new String[] { "2.9", "3", "3.00", "3.1" }) {
			int c = bd(v).compareTo(bd("3"));
			assertEquals(v, c < 0, new ComparePredicate(ComparePredicate.Type.LESS, three).test(bd(v)));
			assertEquals(v, c <= 0, new ComparePredicate(ComparePredicate.Type.LEQUAL, three).test(bd(v)));
			// equal by value, whatever the scale
			assertEquals(v, c == 0, new ComparePredicate(ComparePredicate.Type.EQUAL, three).test(bd(v)));
			assertEquals(v, c > 0, new ComparePredicate(ComparePredicate.Type.GREATER, three).test(bd(v)));
			assertEquals(v, c >= 0, new ComparePredicate(ComparePredicate.Type.GEQUAL, three).test(bd(v)));
		}
	}

	@Test
	public void counterArithmeticIsDecimal() {
		// 0.1 + 0.2 reaches exactly 0.3, so WAIT_COUNTER == 0.3 is met
		BigDecimal v = new BigDecimalOp(BigDecimalOp.Type.ADD, BigDecimal.valueOf(0.1)).apply(BigDecimal.valueOf(0.2));
		assertTrue(new ComparePredicate(ComparePredicate.Type.EQUAL, BigDecimal.valueOf(0.3)).test(v));
		// apply takes the left operand and the constructor the right one: 5 - 1 = 4, 3 * 2.5 =
		// 7.5, 5 / 2 = 2.5.
		assertEquals(0, bd("4").compareTo(new BigDecimalOp(BigDecimalOp.Type.SUBTRACT, bd("1")).apply(bd("5"))));
		assertEquals(0, bd("7.5").compareTo(new BigDecimalOp(BigDecimalOp.Type.MULTIPLY, bd("2.5")).apply(bd("3"))));
		assertEquals(0, bd("2.5").compareTo(new BigDecimalOp(BigDecimalOp.Type.DIVIDE, bd("2")).apply(bd("5"))));
		// a quotient with no exact decimal is rounded rather than refused
		BigDecimal third = new BigDecimalOp(BigDecimalOp.Type.DIVIDE, bd("3")).apply(bd("1"));
		// 1 / 3 has no exact decimal, so the test checks only the first 16 digits through the
		// double value.
		assertEquals(0.3333333333333333, third.doubleValue(), 1e-15);
	}

	@Test
	public void reverseStreamRunsLastToFirst() {
		assertEquals(Arrays.asList(3, 2, 1), Util.reverseStream(Arrays.asList(1, 2, 3)).collect(Collectors.toList()));
	}

	@Test
	public void listProcessorSeesTheLiveListOnEveryRun() throws Exception {
		MTListProcessorPool pool = new MTListProcessorPool();
		try {
			MTListProcessor<AtomicInteger> mtp = new MTListProcessor<>(4, Schedule.DYNAMIC, pool);
			List<AtomicInteger> list = new ArrayList<>();
			for (int i = 0; i < 50; i++) {
				list.add(new AtomicInteger());
			}
			mtp.setList(list);
			Set<Thread> threads = ConcurrentHashMap.newKeySet();
			MTProcessor.IProc<AtomicInteger> inc = (item, index, count) -> {
				threads.add(Thread.currentThread());
				// count is the list's size at that run: 50 on the first and 79 on the second (50 +
				// 30 - 1).
				assertEquals(list.size(), count);
				try {
					// Sleeping 2 ms on each item keeps every worker busy, so the work spreads over
					// more than one thread.
					Thread.sleep(2);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				item.incrementAndGet();
			};

			mtp.process(inc);
			// added later, and some removed: the next run sees the list as it is now
			for (int i = 0; i < 30; i++) {
				list.add(new AtomicInteger(1));
			}
			AtomicInteger removed = list.remove(0);
			mtp.process(inc);

			// The removed item was incremented once, in the first run only.
			assertEquals(1, removed.get());
			for (AtomicInteger item : list) {
				// Original items were incremented twice; the items added later started at 1 and
				// were incremented once, so every item reads 2.
				assertEquals(2, item.get());
			}
			assertTrue("work spread over threads", threads.size() > 1);

			// the pool restarts after its threads are stopped
			pool.stopAndClearThreads();
			// After stopAndClearThreads, process must start fresh threads; every item reaching 3
			// shows that this third run covered the whole list.
			mtp.process(inc);
			for (AtomicInteger item : list) {
				assertEquals(3, item.get());
			}
		} finally {
			// The threads are stopped even when an assertion fails.
			pool.stopAndClearThreads();
		}
	}

	@Test
	public void workerFailureIsThrownAsExecutionException() {
		MTListProcessorPool pool = new MTListProcessorPool();
		try {
			MTProcessor mtp = new MTProcessor(3, Schedule.DYNAMIC, pool);
			List<Integer> items = new ArrayList<>(Collections.nCopies(20, 0));
			mtp.process(items, (item, index, count) -> {
				if (index == 7) {
					// The worker's exception must come back wrapped in an ExecutionException, with
					// the original as its cause.
					throw new IllegalStateException("bad item");
				}
			});
			// Reached only if process returned normally despite the failing item.
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
		} finally {
			pool.stopAndClearThreads();
		}
		// The caller's interrupt flag must not be left set by the failed run.
		assertFalse(Thread.currentThread().isInterrupted());
	}
}
