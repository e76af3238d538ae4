package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

/**
 * The Engine's control surface that works without its loop (which the licence check keeps from
 * running here): stacked pauses, and a cancel that releases a pause and writes a scheduled
 * snapshot before it stops the run.
 */
public class EngineControlTest
{
	@Test
	public void pausesStackAndCancelWritesTheScheduledSnapshot() throws Exception
	{
		SimStepper s = SimStepper.parse("examples/two_rooms.txt");
		Engine e = s.engine;
		e.pause();
		e.pause();
		e.resume();
		assertTrue(e.isPaused());
		e.resume();
		assertFalse(e.isPaused());

		e.checkCancel(); // nothing canceled yet
		e.pause();
		e.scheduleSnapshot();
		e.cancel();
		assertFalse("cancel releases the pause", e.isPaused());
		try {
			e.checkCancel();
			fail("a canceled run stops");
		} catch (Exception ex) {
			assertEquals("CanceledException", ex.getClass().getSimpleName());
		}
		assertTrue(new File(s.param.out_snapshot_base + ".snapshot").length() > 0);
	}
}
