package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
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
		// The example path is relative to the working directory.
		SimStepper s = SimStepper.parse("examples/two_rooms.txt");
		Engine e = s.engine;
		// Pauses are counted: two pauses need two resumes before the engine runs again.
		e.pause();
		e.pause();
		e.resume();
		assertTrue(e.isPaused());
		e.resume();
		assertFalse(e.isPaused());

		e.checkCancel(); // nothing canceled yet
		e.pause();
		// The snapshot is scheduled while paused; the file check at the end shows cancel writes
		// it.
		e.scheduleSnapshot();
		e.cancel();
		assertFalse("cancel releases the pause", e.isPaused());
		try {
			e.checkCancel();
			fail("a canceled run stops");
		} catch (Exception ex) {
			// Matched by simple name, since the exception type is not referenced here.
			assertEquals("CanceledException", ex.getClass().getSimpleName());
		}
		assertTrue(new File(s.param.out_snapshot_base + ".snapshot").length() > 0);
	}

	/** cancel ends the engine thread's pause however many pauses are outstanding. */
	@Test
	public void cancelEndsAStackedPause() throws Exception
	{
		Engine e = SimStepper.parse("examples/two_rooms.txt").engine;
		// checkPause is private; the parameter types must match its declaration exactly.
		Method checkPause = Engine.class.getDeclaredMethod("checkPause", PrintStream.class, Runnable.class, Runnable.class);
		checkPause.setAccessible(true);
		e.pause();
		e.pause();
		Runnable none = () -> {};
		Thread engineThread = new Thread(() -> {
			try {
				// Exceptions are dropped; the thread ending is the only signal checked.
				checkPause.invoke(e, new PrintStream(new ByteArrayOutputStream()), none, none);
			} catch (Exception ex) {}
		});
		// Daemon, so a thread left blocked after a failure does not keep the JVM running.
		engineThread.setDaemon(true);
		engineThread.start();
		// Blocking until the engine thread is inside checkPause means cancel reaches a thread that
		// is already waiting.
		e.pause(true); // returns once the engine thread has paused
		e.cancel();
		engineThread.join(2000);
		assertFalse("the paused engine thread ends", engineThread.isAlive());
	}

	/** pushOp(op, true) returns once the engine has run the op. */
	@Test
	public void waitingPushReturnsAfterTheOpRuns() throws Exception
	{
		Engine e = SimStepper.parse("examples/two_rooms.txt").engine;
		List<String> ran = new ArrayList<>();
		EngineOp op = new EngineOp() {
			@Override
			public void run(Engine en)
			{
				ran.add("op");
			}
		};
		Thread pusher = new Thread(() -> e.pushOp(op, true));
		pusher.setDaemon(true);
		pusher.start();
		// Still alive after 200 ms shows that pushOp(op, true) blocks until the op is processed.
		pusher.join(200);
		assertTrue("the caller waits", pusher.isAlive());
		Method process = Engine.class.getDeclaredMethod("processOpQueue");
		process.setAccessible(true);
		Thread engineThread = new Thread(() -> {
			try {
				process.invoke(e);
			} catch (Exception ex) {}
		});
		engineThread.setDaemon(true);
		engineThread.start();
		pusher.join(2000);
		assertFalse("the caller is released", pusher.isAlive());
		assertEquals("[op]", ran.toString());
	}

	/** showVis from a thread other than the AWT thread returns, and the debug window opens. */
	@Test
	public void showVisFromAnotherThreadOpensTheWindow() throws Exception
	{
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		Engine e = SimStepper.parse("examples/two_rooms.txt").engine;
		Thread shower = new Thread(e::showVis);
		shower.setDaemon(true);
		shower.start();
		shower.join(3000);
		assertFalse("showVis returns", shower.isAlive());
		// An empty task waited on flushes the events queued by showVis, so the window exists
		// before the check.
		EventQueue.invokeAndWait(() -> {});
		assertTrue(e.getParam().show_vis && e.getGLView() != null);
		// Disposed so the window does not outlive the test.
		e.getGLView().dispose();
	}
}
