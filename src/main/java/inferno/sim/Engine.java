package inferno.sim;

import inferno.InfernoPrefs;
import inferno.data2.ANode;
import inferno.data2.NullProps;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.Props;
import inferno.data2.Region;
import inferno.data2.Tag;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.IProgressNote;
import inferno.io.SerializedOutputStream;
import inferno.io.SnapshotWriter;
import inferno.sim.OccStats.QuantityStats;
import inferno.sim.OccStats.ValueFunction;
import inferno.sim.profiling.TimeAccum;
import inferno.util.MTListProcessor;
import inferno.util.MTProcessor;
import inferno.util.MTProcessor.IProc;
import inferno.util.MTProcessor.Schedule;
import inferno.vis.GLWindow;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.PathfinderLM;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.SystemProps;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Runs the simulation on its own thread. The engine can be paused, resumed and
 * canceled.
 */
public class Engine extends Observable implements Serializable {
	static final long serialVersionUID = 1L;

	public static final String THREAD_NAME = "Engine";

	/*
	 * Keys for Observable messages
	 * 
	 * Time (i.e., timestamp, dt, etc.)
	 */
	public static final Prop<Long> META_TIME_TS = new Prop<>("ts", 0l);
	public static final Prop<Double> META_TIME_SIM = new Prop<>("simulation_time", 0.0);
	public static final Prop<Double> META_TIME_WALL = new Prop<>("wall_clock_time", 0.0);
	public static final Prop<Double> META_TIME_DT = new Prop<>("dt", 0.0);
	/*
	 * Occupants
	 */
	public static final Prop<Integer> META_OCCS_REM = new Prop<>("occupants_remaining", 0);
	/*
	 * Distance-to-goal
	 */
	public static final Prop<Double> META_DTG_MAX = new Prop<>("distance_to_goal_max", 0.0);
	public static final Prop<Double> META_DTG_AVG = new Prop<>("distance_to_goal_avg", 0.0);
	public static final Prop<Double> META_DTG_MIN = new Prop<>("distance_to_goal_min", 0.0);
	/*
	 * Stuck status
	 */
	public static final Prop<Boolean> META_STUCK_STATUS = new Prop<>("stuck_status", false);
	/*
	 * State
	 */
	public static final Prop<State> META_STATE = new Prop<>("state", State.RUNNING);

	/**
	 * Simulation states.
	 */
	public static enum State {
		RUNNING,
		PAUSED,
		FINISHED;
	}

	private final TeciProps d_prefs;
	private final KB d_kb;
	private final List<OccAgent> d_occAgents;
	private final List<CameraAgent> d_camAgents;
	private final Param d_param;
	private final TimeAccum d_ticks;
	/*
	 * These are all stateful objects. These are kept in the Engine so that the
	 * complete state of the engine can be sent in a snapshot.
	 */
	private long d_ts; // timestamp
	private BigDecimal d_dt; // chosen timestep
	private double d_wallDt; // wall-clock timestep
	private BigDecimal d_simTime;

	private OccVisWriter d_occHistWriter;
	private GeomVisWriter d_geomHistWriter;
	private SerializedOutputStream d_roomUsageStream;
	private SerializedOutputStream d_doorUsageStream;
	private RoomUsageWriter d_roomUsageWriter;
	private DoorUsageWriter d_doorUsageWriter;
	private Map<OccAgent, OccDataWriter> d_occDataWriters;
	private transient List<OccDataWriter> d_newOccDataWriters;
	private Deque<DensityWriter> d_densityWriters;
	private SnapshotWriter d_snapshotWriter;
	
	/*
	 * These are data fields that do not need to be saved.
	 */
	private transient PathfinderLM d_license;
	private transient GLWindow d_glView;

	/**
	 * Controls whether the simulation is paused. It is a counter that increments
	 * and decrements with each pause and resume; it must be re-initialized after
	 * deserialization. If paused < 0, there is a bug somewhere.
	 */
	private transient int d_paused;
	/**
	 * When d_paused becomes > 0 it may take a little time to actually pause the
	 * simulation. This signifies that the engine has become paused.
	 */
	private transient boolean d_enginePaused;
	private transient AtomicBoolean d_cancel;
	private transient AtomicBoolean d_writeSnapshot;
	private transient AtomicBoolean d_finished;
	private Throwable[] d_caughtException = { null };
	/**
	 * Time accumulator of the most recently created or deserialized engine.
	 */
	public static TimeAccum TIME_ACCUM;

	private transient Runnable d_timedCallback;
	private transient double d_timedCallbackInterval;
	private transient double d_timedCallbackLastInvoked;
	private transient AtomicBoolean d_notifyCallback; // schedules the callback

	/**
	 * Operations to perform in the main thread in-between updating active agents.
	 * This is typically used for callbacks, and updating those maps/structs which
	 * cannot be written to in parallel.
	 */
	private List<EngineOp> d_opQueue;

	/**
	 * The next time interval for graphic output.
	 */
	private double d_nextPlotTime;
	/**
	 * The next time interval for CSV plot data.
	 */
	private double d_nextCSVPlotTime;
	/**
	 * The next time interval for snapshot output.
	 */
	private double d_nextSnapshotTime;

	private double d_nextCbTime;
	private double d_cbUpdateInterval;

	/**
	 * Creates the engine for the given knowledge base and parameters. If the
	 * visualization is enabled the engine starts paused.
	 * 
	 * @throws FileNotFoundException
	 */
	public Engine(TeciProps prefs, KB kb, Param p, TimeAccum ta) throws FileNotFoundException {
		d_prefs = prefs;
		d_license = new PathfinderLM();
		d_kb = kb;
		d_param = p;
		d_ticks = (ta != null ? ta : new TimeAccum());
		TIME_ACCUM = d_ticks;
		d_ticks.begin("STARTUP");
		d_occAgents = d_kb.getAgents();
		d_camAgents = d_kb.getCameraAgents();
		d_simTime = BigDecimal.ZERO;
		d_dt = BigDecimal.valueOf(d_param.dt_init);
		d_paused = 0;
		d_enginePaused = false;
		d_cancel = new AtomicBoolean(false);
		d_writeSnapshot = new AtomicBoolean(false);
		d_finished = new AtomicBoolean(false);
		d_occHistWriter = new OccVisWriter(d_param.out_occ_time_history, kb);
		d_geomHistWriter = new GeomVisWriter(d_param.out_geom_time_history);
		d_roomUsageStream = new SerializedOutputStream(d_param.out_room_usage);
		d_doorUsageStream = new SerializedOutputStream(d_param.out_door_usage);
		d_roomUsageWriter = new RoomUsageWriter(d_kb);
		d_doorUsageWriter = new DoorUsageWriter(d_kb);
		d_snapshotWriter = new SnapshotWriter(d_param.out_snapshot_base + ".snapshot");
		d_occDataWriters = new LinkedIdentityHashMap<>();
		addOccWriters();
		d_densityWriters = new ArrayDeque<>();
		addDensityWriters();
		d_newOccDataWriters = new ArrayList<>();
		d_nextPlotTime = (d_param.dt_vis > 0.0) ? d_param.dt_vis : Double.POSITIVE_INFINITY;
		d_nextCSVPlotTime = (d_param.dt_csv_data > 0.0) ? d_param.dt_csv_data : Double.POSITIVE_INFINITY;
		d_nextSnapshotTime = (d_param.dt_snapshot > 0.0 ? d_param.dt_snapshot : Double.POSITIVE_INFINITY);
		d_cbUpdateInterval = CycleBreaker.getUpdateInterval(d_occAgents);
		d_nextCbTime = (d_cbUpdateInterval > 0.0 ? d_cbUpdateInterval : Double.POSITIVE_INFINITY);

		// With visualization on, the engine starts with one outstanding pause that a resume must
		// balance.
		if (d_param.show_vis) {
			createVis();
			pause();
		}

		setTimedCallback(Double.POSITIVE_INFINITY, null);
		d_notifyCallback = new AtomicBoolean(false);
		d_opQueue = Collections.synchronizedList(new ArrayList<>());
		d_ts = 0;
	}

	/**
	 * Custom deserialization logic to ensure that fields are correctly instantiated
	 * and initialized.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Transient runtime state is rebuilt here. The pause count always restarts at 0, even when
		// the engine was paused when it was saved. The timed callback is not restored, so
		// setTimedCallback must be called again after loading.
		in.defaultReadObject();
		// Re-initialize the transient fields
		d_license = new PathfinderLM();
		d_paused = 0;
		d_enginePaused = false;
		d_cancel = new AtomicBoolean(false);
		d_writeSnapshot = new AtomicBoolean(false);
		d_finished = new AtomicBoolean(false);
		if (d_param.show_vis) {
			createVis();
		}
		d_notifyCallback = new AtomicBoolean(false);
		d_newOccDataWriters = new ArrayList<>();

		TIME_ACCUM = d_ticks;
	}

	/**
	 * Add to the list of density writers.
	 */
	public void addDensityWriters() {
		if (!d_kb.getDensityRegions().isEmpty()) {
			DensityWriter dw = new DensityWriter(d_param);
			for (Region r : d_kb.getDensityRegions()) {
				dw.addRegion(r.name, r.area, null);
			}
			d_densityWriters.add(dw);
		}
	}

	/**
	 * Adds Occupants to the occ data list
	 */
	private void addOccWriters() {
		// add occs
		for (OccAgent occA : d_kb.getAgents()) {
			if (0 < occA.getOcc().outputTimeHistory) {
				d_occDataWriters.put(occA, new OccDataWriter(d_kb, occA));
			}
		}
	}

	/**
	 * Adds an occ to the output Dat Files data
	 * 
	 * @param occ
	 */
	public void addOccWriter(final OccAgent occ) {
		if (0 < occ.getOcc().outputTimeHistory) {
			OccDataWriter w = new OccDataWriter(d_kb, occ);
			// the engine registers new writers at the end of the next time step
			d_newOccDataWriters.add(w);
		}
	}

	/**
	 * Returns whether computing density fields as they relate to this engine.
	 * 
	 * @return
	 */
	public boolean hasDensityFields() {
		if (System.getProperty("smooth_voronoi") != null || !this.d_densityWriters.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the timed callback.
	 * 
	 * @param t
	 * @param callback
	 */
	public void setTimedCallback(double t, Runnable callback) {
		d_timedCallback = callback;
		d_timedCallbackInterval = t;
		d_timedCallbackLastInvoked = t();
	}

	/**
	 * This fires when the interval has elapsed in simulation time. The constructor's infinite
	 * interval keeps it from ever firing until setTimedCallback is called. A pending
	 * scheduleCallbackNotification is honoured only here, while paused, or by forceCallback.
	 */
	private void checkTimedCallback() {
		if (t() >= d_timedCallbackLastInvoked + d_timedCallbackInterval) {
			d_notifyCallback.set(true);
			notifyTimedCallback();
		}
	}

	private void notifyTimedCallback() {
		// The flag is cleared only after the callback has run. If there is no callback, a pending
		// notification stays set.
		if (d_timedCallback != null && d_notifyCallback.get()) {
			d_timedCallback.run();
			d_timedCallbackLastInvoked = t();
			d_notifyCallback.set(false);
		}
	}

	private void forceCallback() {
		d_notifyCallback.set(true);
		notifyTimedCallback();
	}

	/**
	 * Schedules a snapshot to be written.
	 */
	public void scheduleSnapshot() {
		d_writeSnapshot.set(true);
	}

	/**
	 * Gets the current GLView
	 */
	public GLWindow getGLView() {
		return d_glView;
	}

	/**
	 * Creates a visualization window
	 */
	private void createVis() {
		d_kb.setProps(new Props());
		d_glView = new GLWindow("Debug", this);
		d_glView.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				synchronized (Engine.this) {
					d_glView = null;
					d_param.show_vis = false;
				}
				// Restoring NullProps is queued as an op, so it happens on the engine thread
				// between steps instead of on the AWT thread.
				pushOp(new EngineOp() {
					@Override
					public void run(Engine engine) {
						d_kb.setProps(new NullProps());
					}
				});
			}
		});
		d_param.show_vis = true;
		updateVis();
	}

	/**
	 * Shows the visualization window.
	 */
	public synchronized void showVis() {
		// The window is made and drawn on the AWT event thread: drawing it waits for that thread,
		// which needs this engine's lock.
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(this::showVis);
			return;
		}
		if (d_param.show_vis) {
			return;
		}
		createVis();
	}

	/**
	 * Get the parameters used by the engine during initialization.
	 */
	public Param getParam() {
		return d_param;
	}

	/**
	 * Get the number of occupants.
	 * 
	 * @return
	 */
	public int getAgentCount() {
		return d_kb.getOccs().size();
	}

	/**
	 * Cancel the simulation run by this engine.
	 */
	public void cancel() {
		d_cancel.set(true);
		// if this is paused the engine thread sees that d_cancel has been set
		// and leaves its pause, however many are outstanding, so that it can end.
		resume();
	}

	/**
	 * Checks for cancellation. It will write a snapshot if it needs to, then it
	 * will throw an CanceledException if the simulation has been canceled.
	 */
	public void checkCancel() throws CanceledException {
		if (d_cancel.get()) {
			checkSnapshot();
			throw new CanceledException();
		}
	}

	/**
	 * Pauses the simulation. Pauses may be stacked.
	 */
	public void pause() {
		pause(false);
	}

	/**
	 * Pauses the simulation. Pauses may be stacked.
	 * 
	 * @param force
	 *        Set true in order to block until the engine has actually paused, so
	 *        that its internal state remains unchanged.
	 */
	public synchronized void pause(boolean force) {
		// The counter is incremented before any wait. With force, the caller blocks until
		// checkPause calls notifyAll on the engine thread. No timeout is used, so force must not
		// be used when the engine thread will not reach checkPause again.
		d_paused++;
		if (force && d_paused > 0 && !d_enginePaused) {
			try {
				wait();
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Resumes the simulation. Pauses may be stacked.
	 */
	public synchronized void resume() {
		// There is no lower bound. Every resume must match an earlier pause, or later pauses will
		// be swallowed. cancel also calls this, to release a paused engine thread.
		d_paused--;
	}

	/**
	 * Returns true if there are any outstanding pauses and the simulation is
	 * paused.
	 * 
	 * @return
	 */
	public synchronized boolean isPaused() {
		return d_paused > 0;
	}

	/**
	 * Informs the engine that it must send a callback notification to the registered
	 * callback (if any).
	 * 
	 * Informing the engine of this causes the engine to invoke the callback
	 * regardless of the callback period.
	 */
	public void scheduleCallbackNotification() {
		d_notifyCallback.set(true);
	}

	/**
	 * Blocks while the simulation is paused. If there are more pauses than resumes
	 * then the engine effectively pauses.
	 * 
	 * Preconditions: The engine is running.
	 * 
	 * @param pw
	 *        Status method.
	 * @param pausingCallback
	 *        Run once the engine has paused.
	 * @param callback
	 *        Run once the engine has resumed.
	 */
	private synchronized void checkPause(PrintStream pw, Runnable pausingCallback, Runnable callback) {
		// if the simulation is officially paused tell the user
		if (d_paused > 0) {
			pw.println("paused");
			d_ticks.end("SIMULATION");

			// indicate that the engine is paused
			d_enginePaused = true;
			pausingCallback.run();

			// notify other threads that engine has paused
			notifyAll();

			// wait until resumed or canceled
			while (d_paused > 0 && !d_cancel.get()) {
				// since this thread is still stopped we can now process queued ops
				processOpQueue();
				notifyTimedCallback();
				try {
					wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// indicate the engine is no longer paused
			d_enginePaused = false;

			// tell the user the engine has resumed
			d_ticks.begin("SIMULATION");
			pw.println("resume");
			callback.run();
		}
	}

	/**
	 * Process all the operations in the operation queue. Since these ops could
	 * potentially modify the state of the KB the execution is synchronized with the
	 * d_opQueue while the operations are being invoked. Once an op finished
	 * operation all threads waiting for that op are notified. In order to avoid
	 * deadlocking we must pause the agent threads while operations are being
	 * invoked.
	 */
	private void processOpQueue() {
		// invoke any operations triggered by a 3rd party
		// since any op can potentially modify the state
		// of the KB we must pause the agent threads.
		getKB().getPathEstimates().pauseWorkers();

		// Ops run in insertion order under the queue lock. An op must not push another op with
		// waitForOp true from inside run, because it would wait on itself.
		synchronized (d_opQueue) {
			for (EngineOp eop : d_opQueue) {
				synchronized (eop) {
					eop.run(this);
					eop.notifyAll();
				}
			}
			d_opQueue.clear();
		}

		// resume the agent threads
		getKB().getPathEstimates().resumeWorkers();
	}

	/**
	 * Method for external threads to push an operation which modifies the state of
	 * the engine. <b>Should</b> be called by a different thread than the engine
	 * thread.
	 * 
	 * @param op
	 */
	public void pushOp(EngineOp op) {
		pushOp(op, false);
	}

	/**
	 * Method for external threads to push an operation which modifies the state of
	 * the engine. <b>Should</b> be called by a different thread than the engine
	 * thread if {@code waitForOp} is set to {@code true}.
	 * 
	 * @param op
	 * @param waitForOp
	 *        {@code true} if the thread is to halt until it is guaranteed the op
	 *        has been executed.
	 */
	public void pushOp(EngineOp op, boolean waitForOp) {
		// Without waiting, the op runs at the next processOpQueue, which happens once per step or
		// every 100 ms while paused.
		if (!waitForOp) {
			d_opQueue.add(op);
		} else {
			// synchronized with the op to ensure that the
			// op won't be processed by the engine before this method
			// is blocked waiting for it.
			synchronized (op) {
				d_opQueue.add(op);
				try {
					op.wait();
				} catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * Moves the events that are due onto the d_opQueue.
	 */
	private void processTimeBasedEvents() {
		// process scheduled events
		NavigableMap<Double, EngineOp> queue = d_kb.getEvents();
		// headMap with inclusive true takes every event due at or before t. Clearing the view
		// removes those events from the KB map, so each fires exactly once.
		NavigableMap<Double, EngineOp> subMap = queue.headMap(t(), true);
		d_opQueue.addAll(subMap.values());
		subMap.clear();
	}

	/**
	 * Returns {@code true} if there are any time-based events that are set to occur
	 * in the future.
	 * 
	 * @return
	 */
	public boolean hasFutureTimeBasedEvents() {
		return false == d_kb.getEvents().isEmpty();
	}

	/**
	 * Runs the engine on a new thread. This method starts the thread and then
	 * immediately returns.
	 */
	public void run() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// attempt to start the license manager
					boolean licManSuccess = d_license.startFromPrefs(d_prefs, MerlinPrefs.KEY_LICENSEDIR_PROP,
						MerlinPrefs.KEY_LICENSEDSERVER_PROP);
					System.out.println(d_license.getDescription());
					if (!licManSuccess) {
						System.out.println("unable to start license manager");
						System.exit(0);
					}
					// attempt to authorize the license manager
					if (!d_license.isAuthorized()) {
						System.out.println("unable to authorize license manager");
						System.exit(0);
					}
				} catch (Throwable e1) {
					e1.printStackTrace();
					// exit the system
					System.exit(0);
				}
				// unset the caught exceptions
				synchronized (d_caughtException) {
					d_caughtException[0] = null;
				}

				MetaUpdator updator = new MetaUpdator();
				try {
					// ExecutionException is unwrapped to its cause. Every other failure is stored
					// for waitUntilFinished to rethrow. Cancellation is reported but stored as no
					// error.
					runSingleThread(updator);
				} catch (CanceledException e) {
					d_param.out.println("canceled");
				} catch (ExecutionException e1) {
					synchronized (d_caughtException) {
						d_caughtException[0] = e1.getCause();
					}
				} catch (Throwable e) {
					synchronized (d_caughtException) {
						d_caughtException[0] = e;
					}
				} finally {
					// mark the engine as finished
					d_finished.set(true);
					try {
						forceCallback();
						updator.post(Engine.this);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					// close the LM
					d_license.closeLM();
				}
			}
		}, THREAD_NAME);
		t.start();
	}

	public KB getKB() {
		return d_kb;
	}

	/**
	 * Returns {@code true} if the engine has finished.
	 * 
	 * @return
	 */
	public boolean isFinished() {
		return d_finished.get();
	}

	/**
	 * Halts the current thread until the engine has finished. If the engine
	 * finished with an exception an ExecutionException will be thrown.
	 * 
	 * @param millis
	 *        The period to wait between checking if the engine has finished.
	 * @throws ExecutionException
	 * @throws FileNotFoundException
	 */
	public void waitUntilFinished(long millis) throws ExecutionException, FileNotFoundException {
		// The method polls rather than being notified, so it returns up to millis after the engine
		// finishes.
		while (!isFinished()) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		synchronized (d_caughtException) {
			Throwable err = d_caughtException[0];
			// rethrow the FileNotFoundException
			if (err instanceof FileNotFoundException) {
				throw (FileNotFoundException) d_caughtException[0];
			}
			// rethrow the ExecutionException
			if (err instanceof ExecutionException) {
				throw (ExecutionException) err;
			}
			if (err != null) {
				throw new ExecutionException(err);
			}
		}
	}

	private void postMessage(IPropertySet messages) {
		setChanged();
		notifyObservers(messages);
	}

	public synchronized double t() {
		return d_simTime.doubleValue();
	}

	private synchronized void updateTime(BigDecimal dt) {
		d_simTime = d_simTime.add(dt);
		d_kb.setCurrentSimTime(d_simTime.doubleValue());
	}

	/**
	 * Determines the initial time for an event at an interval.
	 * 
	 * @param dt_csvOut
	 * @return
	 */
	private double getInitTime(double dt_csvOut) {
		// if it is zero then it will not be active
		if (dt_csvOut == 0) {
			return Double.POSITIVE_INFINITY;
		}
		// find the next time the event is to occur
		double intervals = t() / dt_csvOut;
		double nextInterval = Math.ceil(intervals);
		double csvTime = nextInterval * dt_csvOut;
		// if the event is to occur now then skip this one
		if (csvTime == t())
			csvTime += dt_csvOut;
		return csvTime;
	}

	public long getCurrentTimeStep() {
		return this.d_ts;
	}

	public double getCurrentDt() {
		return this.d_dt.doubleValue();
	}

	public double getPreviousWallDt() {
		return this.d_wallDt;
	}

	/**
	 * The default is the processor count. An unparsable "nthreads" property falls back to that
	 * default after printing the stack trace.
	 */
	public static int getNumProcThreads() {
		String defaultProcThreadsStr = Integer.toString(Runtime.getRuntime().availableProcessors());
		String nProcThreadsStr = System.getProperty("nthreads", defaultProcThreadsStr);
		int nProcThreads = Integer.parseInt(defaultProcThreadsStr);
		try {
			nProcThreads = Integer.parseInt(nProcThreadsStr);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		return nProcThreads;
	}

	private void runSingleThread(MetaUpdator updator)
			throws CanceledException, FileNotFoundException, ExecutionException {

		// Check that we have a valid floating LM to run the simulation
		if (!d_license.isAuthorized()) {
			System.out.println("no license");
			System.exit(0);
		}

		assert d_kb.isValid();

		d_dt = BigDecimal.valueOf(d_param.dt_init);

		double nextDoorQueueTime; // next time at which the door queues are updated
		double nextMetaPostTime; // next wall time at which the meta data is posted
		double tEnd; // when to end

		double tStart;
		double carriedWallTime = 0.0;
		double initWallTime = 0.0; // wall time used by the initial setup
		double dtWall;

		nextMetaPostTime = d_param.dt_wall_meta;
		nextDoorQueueTime = Double.NEGATIVE_INFINITY;
		tStart = t();
		carriedWallTime = 0.0;
		tEnd = (d_param.max_time == 0.0) ? Double.POSITIVE_INFINITY : d_param.max_time; // till thru simulation
		// open a print stream for the room output serialized data
		PrintStream roomOutPS = null;
		PrintStream doorOutPS = null;
		List<Closeable> openPWs = new ArrayList<>();
		try {
			roomOutPS = Output.openTxtStream(d_roomUsageStream);
			openPWs.add(roomOutPS);
			doorOutPS = Output.openTxtStream(d_doorUsageStream);
			openPWs.add(doorOutPS);
			// open the occs
			for (OccDataWriter w : d_occDataWriters.values()) {
				w.open(d_param);
				openPWs.add(w);
			}
			// open the density regions
			for (DensityWriter w : d_densityWriters) {
				w.open();
				openPWs.add(w);
			}
		} catch (FileNotFoundException e) {
			// close all opened PWs
			for (Closeable pw : openPWs) {
				Output.close(pw);
			}
			throw e;
		}

		// create multithreaded instances
		MTListProcessor<OccAgent> mtpAgents = new MTListProcessor<>(getNumProcThreads(), Schedule.DYNAMIC,
			d_kb.getThreadPool());
		mtpAgents.setList(d_occAgents);

		InitProc<OccAgent> init = new InitProc<>(Engine.this);
		AiUpdateProc updAi = new AiUpdateProc(Engine.this);
		PreMoveProc<OccAgent> prepMove = new PreMoveProc<>(Engine.this, d_dt.doubleValue());

		@SuppressWarnings("unchecked")
		UpdateProc<OccAgent> update = new UpdateProc(Engine.this);

		// used to compute the wall clock time per simulation time
		theTimer timer = new theTimer();

		MTListProcessor<ANode> mtpNodes = new MTListProcessor<>(getNumProcThreads(), Schedule.DYNAMIC,
			d_kb.getThreadPool());
		Supplier<IProc<ANode>> updateNodeNumbers = () -> ((node, t, dt) -> {
			node.updateOccupantCounts();
		});
		List<ANode> dsRegionNodes = Collections.emptyList();

		MTProcessor mtpAETeams = new MTProcessor(getNumProcThreads(), Schedule.DYNAMIC,
			d_kb.getThreadPool());
		IProc<AssistedEvacTeam> updateTeam = (team, t, dt) -> {
			team.update(d_kb);
		};
		// updates the density field of a node; used for voronoi and for density regions
		IProc<ANode> updateDensityF = new IProc<ANode>() {
			@Override
			public void process(ANode node, int t, int dt) {
				node.updateDensityField(Engine.this.d_kb);
			}
		};

		final boolean smoothVoronoi = System.getProperty("smooth_voronoi") != null;

		try {
			d_ticks.end("STARTUP");
			d_ticks.begin("SIMULATION");
			PrintStream pw = d_param.out;

			// Setup, headers and initial frames run only on a fresh run. A deserialized engine
			// with d_ts > 0 resumes straight into the loop with its writers' state restored.
			if (d_ts == 0) {
				timer.reset();
				boolean fatalError = false;
				// Check for thick doors
				if (d_kb.hasQueueingDoors()) {
					List<ANode> thickDoors = new ArrayList<>();
					for (ANode n : d_kb.getQueuingDoors()) {
						double thickness = n.getArea();
						// A queuing door must have zero area. Any positive area aborts the
						// simulation before initialization.
						if (thickness > 0.0) {
							thickDoors.add(n);
							fatalError = true;
						}
					}
					if (thickDoors.isEmpty() == false) {
						d_param.err.println("Fatal Error - Thick Doors");
						for (ANode n : thickDoors) {
							d_param.err.println(n.name);
						}
						fatalError = true;
					}
				}
				if (fatalError) {
					d_param.err.printf("Simulation Aborted");
					return;
				} else {
					d_ticks.begin("SHRINK INTERNAL EDGES");
					d_kb.trimMeshes(d_param.max_trim_error);
					d_ticks.end("SHRINK INTERNAL EDGES");
					d_ticks.begin("SCRIPT");
					// copy all plans onto the message queue
					processTimeBasedEvents();
					processOpQueue();
					d_ticks.end("SCRIPT");

					d_ticks.begin("INIT");

					d_kb.getPathEstimates().init();
					// Path-estimate workers are paused while agents initialize, matching the pause
					// in processOpQueue around work that may modify the KB.
					d_kb.getPathEstimates().pauseWorkers();
					mtpAgents.process(init);
					d_kb.getPathEstimates().resumeWorkers();
					// invalidate all of the occs which failed to initialize
					d_kb.invalidateAgents(init.failed);
					for (CameraAgent camAgent : d_camAgents) {
						camAgent.init(d_kb, d_param);
					}

					if (d_param.handle_collisions && d_param.reactive_steering) {
						List<Occupant> errorOccs = d_kb.getInvalidOccs(d_kb.getOccs(), d_dt.doubleValue(), true);
						if (errorOccs.size() > 0) {
							d_param.err.printf("[Warning] %d Overlapping Occupants%n", errorOccs.size());
							List<String> names = new ArrayList<>();
							for (Occupant occ : errorOccs) {
								names.add(occ.name);
								// print the names in lines of eight
								if (names.size() > 7) {
									d_param.err.println(names.toString());
									names.clear();
								}
							}
							d_param.err.println(names.toString());
						}
					}
					d_ticks.end("INIT");
					d_ticks.begin("UPDATE NODES");
					mtpNodes.process(d_kb.getNodes(), updateNodeNumbers.get());
					d_ticks.end("UPDATE NODES");

					d_nextPlotTime = 0.0;

					// if there are no density writers all WriteNodes will be empty.
					// for this reason if there are no writers no voronoi density field
					// computations are needed. This parameter could be overwritten.
					if (d_densityWriters.isEmpty() == false) {
						// make a set with all nodes in the regions
						LinkedIdentityHashSet<ANode> wNodes = new LinkedIdentityHashSet<>();
						for (DensityWriter wri : d_densityWriters) {
							// add all nodes in this region
							wri.getNodes(d_kb, wNodes);
						}
						dsRegionNodes = new ArrayList<>(wNodes);
					}

					// if we are computing them for every node we should
					// update all of them regardless. Otherwise we must ensure
					// that the update is only called for those which are
					// contained by the set.
					if (smoothVoronoi) {
						mtpNodes.setList(d_kb.getNodes());
					} else {
						mtpNodes.setList(dsRegionNodes);
					}
					d_ticks.begin("UPDATE DENSITY FIELD");
					mtpNodes.process(updateDensityF);
					d_ticks.end("UPDATE DENSITY FIELD");

					d_ticks.begin("WRITE OUTPUT");
					d_occHistWriter.writeHeader(d_kb);
					d_geomHistWriter.writeHeader(d_kb);
					d_roomUsageWriter.writeHeader(roomOutPS);
					d_doorUsageWriter.writeHeader(doorOutPS);
					for (OccDataWriter w : d_occDataWriters.values()) {
						w.writeHeader();
					}
					for (DensityWriter w : d_densityWriters) {
						w.writeHeader();
					}
					d_occHistWriter.writeFrame(d_kb, t(), d_occAgents);
					d_geomHistWriter.writeFrame(d_kb, t());
					d_roomUsageWriter.writeFrame(roomOutPS, t());
					d_doorUsageWriter.writeFrame(doorOutPS, t());
					for (OccDataWriter w : d_occDataWriters.values()) {
						w.writeFrame(t());
					}
					for (DensityWriter w : d_densityWriters) {
						w.writeFrame(d_kb, t());
					}
					d_ticks.end("WRITE OUTPUT");

					initWallTime = timer.curr();
					updator.addWallTime(initWallTime);
				}
			}

			d_kb.setCurrentSimTime(t());

			updateVis();

			String value;
			if (d_ts == 0) {
				value = "SIMULATION BEGIN";
			} else {
				value = String.format("SIMULATION RESUME from t=%g", t());
			}
			d_param.out.println(value);

			d_ticks.begin("CALLBACK");
			checkTimedCallback();
			d_ticks.end("CALLBACK");

			Runnable simulationResumeCallback = () -> {
				forceCallback();
				updator.post(Engine.this);
			};

			// The loop can be skipped entirely, for example when there are no agents and no active
			// sources. Output is still finalized after it.
			boolean done = (d_occAgents.isEmpty() && d_kb.checkOccSourcesFinished()) || (t() > tEnd);
			while (!done) {
				// advance the timestamp
				d_ts++;

				// check to see if the run is to be paused
				checkPause(pw, simulationResumeCallback, simulationResumeCallback);
				// check to see if the run is to be canceled
				checkCancel();

				if (d_param.slower > 0) {
					try {
						Thread.sleep(d_param.slower);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

				timer.reset();
				// clear the caches of the previous time step
				d_kb.clearPerTimeStepCaches();

				// increase the populations
				d_ticks.begin("UPDATE OCC SOURCES");
				double dtd = d_dt.doubleValue();
				for (OccSource source : d_kb.getOccSources())
					source.update(this, dtd);
				d_ticks.end("UPDATE OCC SOURCES");

				// Update for next time step
				d_ticks.begin("SCRIPT");
				// copy all plans onto the message queue
				processTimeBasedEvents();
				processOpQueue();
				d_ticks.end("SCRIPT");

				// update team status
				d_ticks.begin("UPDATE AE TEAMS");
				mtpAETeams.process(d_kb.getAssistedEvacTeams(), updateTeam);
				d_ticks.end("UPDATE AE TEAMS");

				// update the occupant finder only if the find/remove Occs methods will be invoked
				if (d_param.handle_collisions) {
					d_ticks.begin("UPDATE OCC FINDER");
					d_kb.updateOccFinder(dtd);
					d_ticks.end("UPDATE OCC FINDER");
				}
				// update door queues
				if (theUtil.le(nextDoorQueueTime, t(), 1e-06)) {
					d_kb.getPathEstimates().updateDoorQueues();
					nextDoorQueueTime = t() + d_param.door_queue_update_interval;
				}

				d_kb.getOccEnvData().update(d_kb, t(), dtd);

				d_ticks.begin("STEERING CALC");
				// compute the steering angles for each agent
				d_kb.getPathEstimates().pauseWorkers();
				prepMove.d_dt = dtd;
				mtpAgents.process(prepMove);
				d_kb.getPathEstimates().resumeWorkers();
				for (CameraAgent camAgent : d_camAgents) {
					camAgent.preMove(d_kb, d_param, prepMove.d_dt);
				}
				d_ticks.end("STEERING CALC");

				// move and update the agents
				d_ticks.begin("UPDATE LOCATION");
				// agent location and reactive angle update should be parallel
				update.prepare(this);
				mtpAgents.process(update);
				for (CameraAgent camAgent : d_camAgents) {
					camAgent.update(d_kb, d_param, update.dt);
				}
				d_ticks.end("UPDATE LOCATION");

				d_ticks.begin("UPDATE NODES");
				mtpNodes.process(d_kb.getNodes(), updateNodeNumbers.get());
				d_ticks.end("UPDATE NODES");

				// updates door activation (and deactivation)
				d_ticks.begin("UPDATE DOORS");
				d_kb.updateDoors(dtd);
				d_ticks.end("UPDATE DOORS");

				// updates elevator activation and deactivation
				d_ticks.begin("UPDATE ELEVATORS");
				d_kb.getElevatorControl().update(d_kb);
				d_ticks.end("UPDATE ELEVATORS");

				if (d_nextCbTime <= t()) {
					d_ticks.begin("CYCLE BREAKER");
					d_kb.getCycleBreaker().resolve(d_kb, dtd, d_occAgents);
					d_ticks.end("CYCLE BREAKER");
					d_nextCbTime += d_cbUpdateInterval;
				}

				// update the occupant AI
				d_ticks.begin("UPDATE AI");
				mtpAgents.process(updAi);
				d_ticks.end("UPDATE AI");

				// update the engine time
				updateTime(d_dt);

				// if there are no Occupants left and no queued/active producers then we are done
				done |= d_param.shutdown_empty && d_occAgents.isEmpty() && d_kb.checkOccSourcesFinished();
				done |= tEnd < t();

				d_ticks.begin("CALLBACK");
				checkTimedCallback();
				d_ticks.end("CALLBACK");

				if (d_param.handle_collisions) {
					d_ticks.begin("UPDATE OCC FINDER");
					// remove finished agents from the occ finder
					for (OccAgent occA : d_occAgents) {
						if (occA.isDone()) {
							d_kb.getOccFinder().remove(occA);
						}
					}
					d_ticks.end("UPDATE OCC FINDER");
				}

				updateVis();

				d_ticks.begin("WRITE OUTPUT");
				// A final frame is always written on the last step, even off the plot interval.
				// Finished agents are pruned only after the occupant frame has recorded them.
				if (t() >= d_nextPlotTime || done) {
					d_occHistWriter.writeFrame(d_kb, t(), d_occAgents);
					d_nextPlotTime += d_param.dt_vis;

					// remove the agents that have finished
					d_kb.pruneFinishedAgents();

					d_geomHistWriter.writeFrame(d_kb, t());
				}

				// if we are computing them for every node we should
				// update all of them regardless. Otherwise we must ensure
				// that the update is only called for those which are
				// contained by the set.
				if (smoothVoronoi) {
					mtpNodes.setList(d_kb.getNodes());
				} else if (t() >= d_nextCSVPlotTime) {
					// Computes the density per region. This list may be empty.
					mtpNodes.setList(dsRegionNodes);
				} else {
					mtpNodes.setList(Collections.emptyList());
				}

				d_ticks.begin("UPDATE DENSITY FIELD");
				mtpNodes.process(updateDensityF);
				d_ticks.end("UPDATE DENSITY FIELD");

				// The density field for the region nodes is refreshed above on the same condition,
				// so the density writers see current values here.
				if (t() >= d_nextCSVPlotTime) {
					d_roomUsageWriter.writeFrame(roomOutPS, t());
					d_doorUsageWriter.writeFrame(doorOutPS, t());
					for (Iterator<OccDataWriter> iter = d_occDataWriters.values().iterator(); iter.hasNext();) {
						// drop the writers of finished agents
						OccDataWriter w = iter.next();
						w.writeFrame(t());
						// The frame is written before removal, so a finished agent's last row is
						// recorded.
						if (w.getAgent().isDone()) {
							iter.remove();
						}
					}
					for (DensityWriter w : d_densityWriters) {
						w.writeFrame(d_kb, t());
					}
					d_nextCSVPlotTime += d_param.dt_csv_data;
				}

				// must register the new writers for being updated for the next time step
				for (OccDataWriter w : d_newOccDataWriters) {
					try {
						w.open(d_param);
						openPWs.add(w);
						w.writeHeader();
						w.writeFrame(t());

						// is done?
						if (!w.getAgent().isDone())
							d_occDataWriters.put(w.getAgent(), w);

					} catch (FileNotFoundException e) {
						d_param.err.println(e.getLocalizedMessage());
					}
				}
				d_newOccDataWriters.clear();
				d_ticks.end("WRITE OUTPUT");

				// write the snapshot
				if (SystemProps.get(InfernoPrefs.INCLUDE_SNAPSHOT)) {
					d_ticks.begin("WRITE SNAPSHOT");
					if (t() >= d_nextSnapshotTime) {
						d_writeSnapshot.set(true);
						// Steps the next snapshot time past t, so that a long step produces one
						// snapshot rather than a burst of catch-up snapshots. Example: with
						// dt_snapshot 10, next 10 and t 35, next becomes 40.
						do {
							d_nextSnapshotTime += d_param.dt_snapshot;
						} while (d_nextSnapshotTime < t());
					}
					checkSnapshot();
					d_ticks.end("WRITE SNAPSHOT");
				}

				// update the reporter
				double thisTime = updator.totTime[0] + timer.curr();
				// Meta messages are throttled by accumulated wall time (dt_wall_meta), not by
				// simulation time. The final step always posts.
				if (thisTime >= nextMetaPostTime || done) {
					postMessage(updator.mkMetaMap(this, timer.curr()));
					nextMetaPostTime = thisTime + d_param.dt_wall_meta;
				}

				if (d_param.realtime) {

					double tNow = t();
					double dt = tNow - tStart;
					double overhead = carriedWallTime;
					double dtAdj = dt + overhead;

					// how far behind the sim time are we from the wall time?
					dtWall = timer.curr();
					d_wallDt = dtWall;
					// The wall time spent on initial setup is subtracted, so that startup does not
					// count as lag against simulation time.
					double tWallAdj = updator.totTime[0] - initWallTime + dtWall;

					// A negative result means wall time is behind simulation time. The thread then
					// sleeps off the gap and grows dt to at least the time this step took. A
					// positive result means the simulation is running slower than real time, so dt
					// is capped at 0.2 s and the extra wall time is carried in carriedWallTime.
					int cmp = theUtil.compare(tWallAdj, dtAdj, 1e-06);

					if (cmp < 0) {
						// keep getting further and further behind; we need to slow down!
						double waitTime = (dtAdj - tWallAdj);
						WaitTime st = split(waitTime);
						d_ticks.begin("REALTIME CORRECTION");
						synchronized (this) {
							try {
								wait(st.millis, st.nanos);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						d_ticks.end("REALTIME CORRECTION");
						d_dt = BigDecimal.valueOf(Math.max(d_param.dt_init, dtWall));
					} else if (cmp > 0) {
						// we need to speed up the clock
						double newDt = 0.2; // upper limit for the time step
						newDt = Math.min(newDt, dtWall);
						if (dtWall > d_dt.doubleValue()) {
							// get further behind each time; so catch up
							double diff = dtWall - d_dt.doubleValue();
							carriedWallTime += diff;
						}
						d_dt = BigDecimal.valueOf(newDt);
					}
				}

				updator.addWallTime(timer.curr());
			}

			d_param.out.println("SIMULATION END");

			// ensure all of the data has been written to the file
			d_ticks.begin("WRITE OUTPUT");
			d_roomUsageWriter.writeFrame(roomOutPS, t());
			d_doorUsageWriter.writeFrame(doorOutPS, t());
			// write the final frame of all data writers
			for (OccDataWriter w : d_occDataWriters.values()) {
				w.writeFrame(t());
			}
			for (DensityWriter w : d_densityWriters) {
				w.writeFrame(d_kb, t());
			}
			d_ticks.end("WRITE OUTPUT");

			d_ticks.end("SIMULATION");

			{
				// Create a stream for the output summary
				List<FileNotFoundException> exceptions = new ArrayList<>();
				try {
					// print summary data to the summary file
					PrintStream spw = Output.openTxtStream(d_param.out_summary);
					printSummary(spw, d_kb);
					Output.close(spw);
				} catch (FileNotFoundException e) {
					exceptions.add(e);
				}

				// write the report
				if (SystemProps.get(InfernoPrefs.INCLUDE_REPORT)) {
					try {
						createReport(d_kb, d_param.out_report);
					} catch (Exception e) {
						e.printStackTrace(d_param.err);
					}
				}

				try {
					if (SystemProps.get(InfernoPrefs.INCLUDE_POUT)) {
						PrintStream poutPW = Output.openTxtStream(d_param.out_performance);
						printPerformance(poutPW);
						Output.close(poutPW);
					}
				} catch (FileNotFoundException e) {
					exceptions.add(e);
				}

				// write the cumulative data file
				d_ticks.begin("WRITE OUTPUT");
				try {
					PrintStream cpw = OccDataCumulativeWriter.open(d_param);
					OccDataCumulativeWriter.write(cpw, d_kb, d_kb.getOccStats());
					OccDataCumulativeWriter.close(cpw);
				} catch (FileNotFoundException e) {
					exceptions.add(e);
				} finally {
					d_ticks.end("WRITE OUTPUT");
				}

				// print all exceptions
				if (!exceptions.isEmpty()) {
					d_param.out.flush();
					// Every exception but the last is printed; the last is rethrown, so the caller
					// sees one FileNotFoundException while all of them are reported.
					for (int i = 0; i < exceptions.size() - 1; i++) {
						FileNotFoundException e = exceptions.get(i);
						e.printStackTrace();
						printException(d_param.err, e);
					}
					throw exceptions.get(exceptions.size() - 1);
				}
			}

			printSummary(d_param.out, d_kb);
			printPerformance(System.out);
		} catch (CanceledException e) {
			printPerformance(System.out);
			throw (e);
		} catch (FileNotFoundException ex) {
			throw (ex);
		} catch (IOException ex) {
			ex.printStackTrace(d_param.err);
		} finally {
			// close the "active files"
			d_occHistWriter.close();
			d_geomHistWriter.close();
			for (Closeable cl : openPWs) {
				Output.close(cl);
			}
			// clear the files
			openPWs.clear();

			d_kb.getThreadPool().stopAndClearThreads();
		}

	}

	/**
	 * Stacks the {@code e} using the output {@code ps}, printing causes along the
	 * way.
	 * 
	 * @param ps
	 * @param e
	 */
	public static void printException(PrintStream ps, Throwable e) {
		Throwable t = e;
		while (t != null) {
			ps.println(String.format("[%s] %s", t.getClass().getSimpleName(), t.getMessage()));
			t = t.getCause();
		}
	}

	private static class WaitTime {
		public final long millis;
		public final int nanos;

		public WaitTime(long millis, int nanos) {
			this.millis = millis;
			this.nanos = nanos;
		}
	}

	/**
	 * Converts a wait given in seconds into the (millis, nanos) pair that Object.wait takes; nanos
	 * always stays within 0..999999. Example: 0.0123 s gives 12300000 ns, which splits into 12 ms
	 * and 300000 ns. A wait under 1 ms goes entirely into nanos with millis 0.
	 */
	private WaitTime split(double seconds) {
		// The realtime caller passes a difference of simulation times, which are in seconds, so
		// the factor is 1E9 and not 1E6.
		long ns = (long) (seconds * 1E9);
		long millis = 0;
		int nanos = 0;
		if (ns > 999999) {
			millis = (ns / 1000000);
			nanos = (int) (ns - millis * 1000000);
		} else {
			nanos = (int) (ns);
		}
		return new WaitTime(millis, nanos);
	}

	/**
	 * Prints performance statistics. Now reports just the simulation time.
	 * 
	 * @param pw
	 */
	private void printPerformance(PrintStream pw) {
		d_ticks.printSummary(pw, "SIMULATION");
	}

	/**
	 * Saves the current state of the engine, writing it to the file designated in
	 * the snapshot. If no snapshot is scheduled this method will do nothing.
	 * <br>
	 */
	private void checkSnapshot() {
		// don't write a snapshot if not scheduled to write
		if (d_writeSnapshot.getAndSet(false) == false) {
			return;
		}
		Param p = d_kb.getParams();
		String fName = d_snapshotWriter.getFilename();
		// this just writes out the filename
		p.out.printf("Writing snapshot, %s...%n", new File(fName).getName());
		try {
			d_snapshotWriter.write(this);
			p.out.println("Snapshot written.");
		} catch (IOException e) {
			p.err.println(String.format("Error writing snapshot: %s->%s%n", e,
				e.getLocalizedMessage()));
			e.printStackTrace();
			// ignore, just report it
		}
	}

	/**
	 * Creates the report through ReportWriter, which is loaded by reflection.
	 * 
	 * @param kb
	 * @param filename
	 * 
	 * @throws ClassNotFoundException
	 * @throws InvocationTargetException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	private void createReport(KB kb, String filename)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			ClassNotFoundException {
		// only creates the report if you can load the classes
		double startupTime = d_ticks.getTime("STARTUP");
		double cpuTime = d_ticks.getTime("SIMULATION");

		OccStats stats = kb.getOccStats();
		QuantityStats exitTimeStats = stats.getExitTimeStats(kb);
		QuantityStats travelDistStats = stats.getTravelDistanceStats(kb);

		String occCountStr = Integer.toString(kb.getOccs().size());

		Class<?> cl = Class.forName("inferno.sim.ReportWriter");
		Method writer = null;
		Method[] ms = cl.getMethods();
		for (Method m : ms) {
			if (m.getName().equals("createDocument")) {
				writer = m;
			}
		}

		writer.invoke(null, getBaseName(), "2017.1.0116", getModeDesc(), occCountStr, exitTimeStats,
			travelDistStats, kb, startupTime, cpuTime, filename);
	}

	/**
	 * Prints summary information.
	 * 
	 * @param pw
	 * @param kb
	 */
	private void printSummary(PrintStream pw, KB kb) {
		OccStats stats = kb.getOccStats();
		ValueFunction<OccAgent> completionTimeFunc;
		Function<OccAgent, String> quoteOccName = (occ) -> (occ != null ? "\"" + occ.getName() + "\"" : "");

		pw.println();
		pw.println(Intl.intl("***SUMMARY***SUMMARY***SUMMARY***SUMMARY***SUMMARY***"));
		pw.println();

		pw.printf(Intl.intl("Simulation:         %s%n"), getBaseName());

		pw.printf(Intl.intl("Version:            %s%n"), "2017.1.0116");
		pw.printf(Intl.intl("Mode:               %s%n"), getModeDesc());
		pw.printf(Intl.intl("Total Occupants:    %d%n"), kb.getOccs().size());
		pw.println();

		// only occs that reached a refuge or exited are included in the tables
		Tag reportRefugeReached = kb.getPredefTag(PredefTag.REPORT_REFUGE_REACHED);
		Tag exited = kb.getPredefTag(PredefTag.EXITED);

		List<OccAgent> agentsIncluded = kb.getAllAgentsEver().stream().filter(
			(a) -> {
				if (Double.isFinite(reportRefugeReached.getInfo(a).tLastTagged))
					return true;
				if (Double.isFinite(exited.getInfo(a).tLastTagged))
					return true;
				return false;
			}).collect(Collectors.toList());

		// Only agents tagged as having reached a refuge or exited enter the statistics. The refuge
		// time takes precedence over the exit time.
		if (agentsIncluded.size() < kb.getAllAgentsEver().size()) {
			int agentsCompleted = agentsIncluded.size();
			int agentsDidNotComplete = kb.getAllAgentsEver().size() - agentsCompleted;

			pw.printf(Intl.intl("  Completed:          %d%n"), agentsCompleted);
			pw.printf(Intl.intl("  Did not Complete:   %d (excluded from summary tables)%n"), agentsDidNotComplete);
		}
		pw.println();

		// completion time is the time the refuge was reached, otherwise the exit time
		completionTimeFunc = o -> Double.isFinite(reportRefugeReached.getInfo(o).tLastTagged)
			? reportRefugeReached.getInfo(o).tLastTagged
			: exited.getInfo(o).tLastTagged;
		QuantityStats completionTimes = QuantityStats.getStats(agentsIncluded, completionTimeFunc);

		pw.printf(Intl.intl("Completion Times for All Occupants (s):%n"));
		pw.printf(Intl.intl("  Min:              %5.1f\t%s%n"), completionTimes.min, quoteOccName.apply(completionTimes.minElement));
		pw.printf(Intl.intl("  Max:              %5.1f\t%s%n"), completionTimes.max, quoteOccName.apply(completionTimes.maxElement));
		pw.printf(Intl.intl("  Average:          %5.1f%n"), completionTimes.avg);
		pw.printf(Intl.intl("  StdDev:           %5.1f%n"), completionTimes.stddev);

		pw.println();

		// completion time stats: organize the following into functions and add
		// to OccStats, so that the code here looks simpler.
		{
			Function<OccAgent, String> behaviorFunc = o -> o.getOcc().behavior.name;
			Function<OccAgent, String> profileFunc = o -> o.getOcc().parentProfile.getName();
			String columnHead1 = Intl.intl("Behavior");
			String columnHead2 = Intl.intl("Profile");
			String summary1 = Intl.intl("*all behaviors*");
			String summary2 = Intl.intl("*all profiles*");

			pw.println(Intl.intl("Completion Times by Behavior (s):"));
			printTsvReport(pw, agentsIncluded, completionTimeFunc, behaviorFunc,
				columnHead1, summary1);
			pw.println(Intl.intl("Completion Times by Profile (s):"));
			printTsvReport(pw, agentsIncluded, completionTimeFunc, profileFunc,
				columnHead2, summary2);
		}

		{
			// movement distance
			QuantityStats travelDistances = stats.getTravelDistanceStats(kb);

			pw.printf(Intl.intl("Travel Distances for All Occupants (m):%n"));
			pw.printf(Intl.intl("  Min:              %5.1f\t%s%n"), travelDistances.min, quoteOccName.apply(travelDistances.minElement));
			pw.printf(Intl.intl("  Max:              %5.1f\t%s%n"), travelDistances.max, quoteOccName.apply(travelDistances.maxElement));
			pw.printf(Intl.intl("  Average:          %5.1f%n"), travelDistances.avg);
			pw.printf(Intl.intl("  StdDev:           %5.1f%n"), travelDistances.stddev);

			pw.println();

			// movement distance stats. again, should introduce some "helper
			// functions"
			{
				Function<OccAgent, String> behaviorFunc = o -> o.getOcc().behavior.name;
				Function<OccAgent, String> profileFunc = o -> o.getOcc().parentProfile.getName();

				String columnHead1 = Intl.intl("Behavior");
				String columnHead2 = Intl.intl("Profile");
				String summary1 = Intl.intl("*all behaviors*");
				String summary2 = Intl.intl("*all profiles*");

				ValueFunction<OccAgent> distFunc = (o) -> o.getOcc().totalDistanceMeters;

				pw.printf(Intl.intl("Movement Distance by Behavior (m):%n"));
				printTsvReport(pw, agentsIncluded, distFunc, behaviorFunc,
					columnHead1, summary1);
				pw.printf(Intl.intl("Movement Distance by Profile (m):%n"));
				printTsvReport(pw, agentsIncluded, distFunc, profileFunc,
					columnHead2, summary2);
			}
		}

		double startupTime = d_ticks.getTime("STARTUP");
		double cpuTime = d_ticks.getTime("SIMULATION");

		pw.printf(Intl.intl("[Components] All:   %d%n"), kb.getNodes().size());
		pw.printf(Intl.intl("[Components] Doors: %d%n"), kb.getDoorNodes().size());
		pw.printf(Intl.intl("Triangles:          %d%n"), kb.getMesh().getTris().length);

		if (SystemProps.get(InfernoPrefs.INCLUDE_TOUT)) {
			pw.printf(Intl.intl("Startup Time:       %1.1fs%n"), startupTime);
			pw.printf(Intl.intl("CPU Time:           %1.1fs%n"), cpuTime);
		}
		pw.println();

		// door flow table
		{
			pw.println(Intl.intl("Door Flow Rates:"));
			TsvOutput tout = new TsvOutput();
			tout.addRow(new String[] {
					Intl.intl("Door"),
					Intl.intl("First_In"),
					Intl.intl("Last_Out"),
					Intl.intl("Total_Use"),
					Intl.intl("Flow_Avg") });
			tout.addRow(new String[] { "", "(s)", "(s)", "(pers)", "(pers/s)" });

			for (ANode node : kb.getDoorNodes()) {
				double first = node.getTimeFirstPersonEntered();
				double last = node.getTimeLastPersonExited();
				int total = node.getTotalUsage();

				String rate = "         ";
				// The average flow is left blank unless the door was in use for more than 1 s.
				// This keeps very short spans from producing large rates or dividing by zero.
				if (1.0 < last - first) {
					rate = String.format("%9.2f", (double) total / (last - first));
				}

				tout.addRow(new String[] { node.name,
						String.format("%.1f", first),
						String.format("%.1f", last),
						Integer.toString(total),
						rate });
			}

			pw.println(tout.toString());
		}

		{
			pw.println(Intl.intl("Room Usage:"));
			TsvOutput tout = new TsvOutput();
			tout.addRow(new String[] {
					Intl.intl("Room"),
					Intl.intl("First_In"),
					Intl.intl("Last_Out"),
					Intl.intl("Total_Use") });
			tout.addRow(new String[] { "", "(s)", "(s)", "(pers)" });

			for (ANode node : kb.getNodes()) {
				if (node.isDoor())
					continue;
				double first = node.getTimeFirstPersonEntered();
				double last = node.getTimeLastPersonExited();
				int total = node.getTotalUsage();

				tout.addRow(new String[] { node.name,
						String.format("%.1f", first),
						String.format("%.1f", last),
						Integer.toString(total) });
			}
			pw.println(tout.toString());
		}
	}

	private static void printTsvReport(
			PrintStream ps,
			List<OccAgent> dataset,
			ValueFunction<OccAgent> vf,
			Function<OccAgent, String> categoryValue,
			String columnHead1, String summary1) {
		Function<OccAgent, String> quoteOccName = (occ) -> (occ != null ? "\"" + occ.getName() + "\"" : "");

		String[] topRow = { columnHead1, Intl.intl("Count"), Intl.intl("Min"), Intl.intl("Min_Name"), Intl.intl("Max"),
				Intl.intl("Max_Name"), Intl.intl("Avg"), Intl.intl("StdDev") };

		// group the occs by category, followed by a group with all of them
		Map<String, List<OccAgent>> actorGroups = getReportingGroups(dataset, categoryValue, summary1);

		TsvOutput tout = new TsvOutput();
		tout.addRow(topRow);

		for (Map.Entry<String, List<OccAgent>> e : actorGroups.entrySet()) {
			QuantityStats qs = QuantityStats.getStats(e.getValue(), vf);

			tout.addRow(new String[] { e.getKey(),
					Integer.toString(e.getValue().size()),
					String.format("%.1f", qs.min),
					quoteOccName.apply(qs.minElement),
					String.format("%.1f", qs.max),
					quoteOccName.apply(qs.maxElement),
					String.format("%.1f", qs.avg),
					String.format("%.1f", qs.stddev)
			});

			if (qs.min == 0.0) {
				System.out.println("...");
			}
		}
		ps.println(tout.toString());
	}

	/**
	 * Groups come out in sorted key order, followed by a final summary group holding the whole
	 * dataset under the summary label.
	 */
	private static Map<String, List<OccAgent>> getReportingGroups(
			List<OccAgent> dataset,
			Function<OccAgent, String> categoryValue,
			String summary) {
		Map<String, List<OccAgent>> groups = new HashMap<>();
		for (OccAgent a : dataset) {
			groups.computeIfAbsent(categoryValue.apply(a), x -> new ArrayList<>()).add(a);
		}

		List<String> keys = new ArrayList<>(groups.keySet());
		Collections.sort(keys);

		Map<String, List<OccAgent>> groups2 = new LinkedHashMap<>();
		for (String key : keys) {
			groups2.put(key, groups.remove(key));
		}

		assert groups.isEmpty() : "all entries should have been moved to groups2";
		groups2.put(summary, dataset);

		return groups2;
	}

	/**
	 * Returns the base name of this simulation.
	 * 
	 * @return
	 */
	private String getBaseName() {
		// Takes the text after the last platform separator. A base without a separator is returned
		// whole, because lastIndexOf gives -1.
		String base = d_param.out_snapshot_base;
		String separator = System.getProperty("file.separator");
		return base.substring(base.lastIndexOf(separator) + 1);
	}

	/**
	 * Returns the mode description.
	 * 
	 * @return
	 */
	private String getModeDesc() {
		if (d_param.reactive_steering) {
			// The mode is "flow-limited" only when every door node is a queuing door.
			if (d_kb.getQueuingDoors().size() == d_kb.getDoorNodes().size()) {
				return Intl.intl("Steering (Flow-limited)");
			} else {
				return Intl.intl("Steering");
			}
		} else {
			return (d_param.handle_collisions) ? Intl.intl("SFPE (Prevent Collisions)") : Intl.intl("SFPE (Basic)");
		}

	}

	@Override
	public synchronized void addObserver(Observer o) {
		super.addObserver(o);
	}

	private void updateVis() {
		d_ticks.begin("RENDERER");
		if (d_param.show_vis) {
			List allRender = new ArrayList<>();
			allRender.addAll(Arrays.asList(d_kb.getMesh().getVerts()));
			allRender.addAll(Arrays.asList(d_kb.getMesh().getEdges()));
			allRender.addAll(Arrays.asList(d_kb.getMesh().getTris()));
			allRender.addAll(d_kb.getNodes());
			allRender.addAll(d_kb.getOccSources());
			allRender.addAll(d_occAgents);
			// add the node regions
			for (ANode n : d_kb.getNodes()) {
				allRender.add(n.getDensityField());
			}

			try {
				// Rendering is always done on the AWT event thread, under the engine monitor,
				// because the window-close handler clears d_glView under that same lock.
				if (EventQueue.isDispatchThread() == false) {
					EventQueue.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							synchronized (Engine.this) {
								if (d_glView != null)
									d_glView.render(allRender);
							}
						}
					});
				} else {
					synchronized (Engine.this) {
						if (d_glView != null)
							d_glView.render(allRender);
					}
				}

			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		d_ticks.end("RENDERER");
	}

	/**
	 * Class which checks whether the active agents and occupant sources are still
	 * making progress.
	 */
	private static class StuckChecker {
		private static final double T_STUCK_CHECK = 10.0;

		private Map<Object, IProgressNote> d_progress = null;
		private double d_lastCheckTime = Double.NaN;
		private boolean d_stuck = false;

		private void update(Engine e) {
			if (d_progress == null) {
				d_progress = getCurrentProgress(e.getKB());
			}
			double activeTime = e.t();

			if (Double.isNaN(d_lastCheckTime))
				d_lastCheckTime = activeTime;

			// Progress is compared at most once per 10 s of simulation time. In between, the last
			// verdict is returned.
			if (activeTime - d_lastCheckTime > T_STUCK_CHECK) {
				Map<Object, IProgressNote> currProgress = getCurrentProgress(e.getKB());
				this.d_stuck = checkStuck(e, activeTime, currProgress);
				d_lastCheckTime = activeTime;
				d_progress = currProgress;
			}
		}

		private Map<Object, IProgressNote> getCurrentProgress(KB kb) {
			Map<Object, IProgressNote> progress = new IdentityHashMap<>();

			for (OccAgent occ : kb.getActiveAgents())
				progress.put(occ, occ.getProgress(kb));

			for (OccSource src : kb.getActiveOccSources())
				progress.put(src, src.getProgress(kb));

			return progress;
		}

		/**
		 * Reports stuck only when the same set of active objects exists at both checks and none of
		 * them made progress. Any object that appears or disappears between checks makes the
		 * result false.
		 */
		private boolean checkStuck(Engine e, double t, Map<Object, IProgressNote> currProgress) {
			// we only have progress status when agents exist/active and first iteration
			// occurred.
			if (currProgress.size() == 0 || (d_progress.size() != currProgress.size()))
				return false;

			boolean allMakeNoProgress = false;

			Set<Object> allProgressed = new HashSet<>(currProgress.keySet());
			allProgressed.addAll(d_progress.keySet());

			for (Object obj : allProgressed) {
				IProgressNote prevProg = d_progress.get(obj);
				IProgressNote prog = currProgress.get(obj);

				if (prevProg == null) {
					// obj was not active at the last check; don't consider
					// the engine stuck.
					return false;
				} else if (prog == null) {
					continue;
				}

				if (prog.isMakingProgress(e.getKB(), obj, prevProg)) {
					return false;
				}

				allMakeNoProgress = true;
			}

			return allMakeNoProgress;
		}

		public boolean isStuck(Engine e) {
			update(e);
			return d_stuck;
		}
	}

	private static class MetaUpdator {
		/* the total time taken by the engine */
		private final double[] totTime = { 0 };

		private final StuckChecker stuckChecker = new StuckChecker();

		public void post(Engine e) {
			post(e, 0);
		}

		public void post(Engine e, double plusRemoteTime) {
			e.postMessage(mkMetaMap(e, plusRemoteTime));
		}

		/**
		 * {@code plusRemoteTime} is the additional wall clock time added to the
		 * total wall clock time.
		 * 
		 * @param e
		 * @return
		 */
		public IPropertySet mkMetaMap(Engine e, double plusRemoteTime) {

			IPropertySet ret = new PropertySet();
			safeSet(ret, META_STATE, () -> e.isFinished() ? State.FINISHED : e.isPaused() ? State.PAUSED : State.RUNNING);

			ret.set(META_TIME_TS, e.d_ts);
			safeSet(ret, META_TIME_SIM, () -> e.t());
			ret.set(META_TIME_WALL, totTime[0] + plusRemoteTime);
			safeSet(ret, META_TIME_DT, () -> e.d_dt.doubleValue());
			safeSet(ret, META_OCCS_REM, () -> e.d_kb.getActiveAgents().size());
			try {
				Point3d p3d = getAllDTGs(e.d_occAgents);
				ret.set(META_DTG_MIN, p3d.x);
				ret.set(META_DTG_MAX, p3d.y);
				ret.set(META_DTG_AVG, p3d.z);
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
			safeSet(ret, META_STUCK_STATUS, () -> stuckChecker.isStuck(e));

			return ret;
		}

		private static <T> void safeSet(IPropertySet ret, Prop<T> p, Supplier<T> m) {

			try {
				ret.set(p, m.get());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		public void addWallTime(double dtWall) {
			totTime[0] += dtWall;
		}

		/**
		 * Returns the minimum (x), maximum (y) and average (z) distance to goal of
		 * the agents that follow a path.
		 */
		private static Point3d getAllDTGs(List<OccAgent> agents) {
			// Agents without a path follower are excluded from all three values. With no eligible
			// agents, every value is 0.
			if (agents.isEmpty()) {
				return new Point3d();
			}
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			double sum = 0.0;
			int count = 0;
			for (OccAgent agent : agents) {
				if (agent.getPathFollow() == null) {
					continue;
				}
				count++;
				double distToGoal = GoalUtil.distToGoal(agent);
				min = Math.min(distToGoal, min);
				max = Math.max(distToGoal, max);
				sum += distToGoal;
			}
			if (count == 0) {
				return new Point3d(0.0, 0.0, 0.0);
			}
			return new Point3d(min, max, sum / count);
		}
	}

	/**
	 * Thrown when the engine has received a stop command.
	 */
	private class CanceledException extends Exception {
		private static final long serialVersionUID = -7950819412021714212L;
	}

	private static class AiUpdateProc extends AAgentProc<OccAgent> {

		public AiUpdateProc(Engine engine) {
			super(engine);
		}

		@Override
		protected void process(Engine engine, OccAgent agent, int index, int count) {
			agent.getAiCore().update(engine, engine.d_kb, agent);
		}

	}

	private static class InitProc<T extends IAgent> extends AAgentProc<T> {
		public final Set<T> failed = Collections.synchronizedSet(new LinkedHashSet<>());

		public InitProc(Engine engine) {
			super(engine);
		}

		@Override
		protected void process(Engine engine, T agent, int index, int count) {
			boolean initOk = agent.init(engine.d_kb, engine.d_kb.getParams());
			if (!initOk) {
				failed.add(agent);
			}
		}
	}

	private static class UpdateProc<T extends IAgent> extends AAgentProc<T> {
		private double dt;

		public UpdateProc(Engine engine) {
			super(engine);
		}

		public void prepare(Engine engine) {
			this.dt = engine.d_dt.doubleValue();
		}

		@Override
		protected void process(Engine engine, T agent, int index, int count) {
			agent.update(engine.d_kb, engine.d_kb.getParams(), dt);
		}
	}

	private static class PreMoveProc<T extends IAgent> extends AAgentProc<T> {
		private double d_dt;

		public PreMoveProc(Engine engine, final double d_dt) {
			super(engine);
			this.d_dt = d_dt;
		}

		@Override
		protected void process(Engine engine, T agent, int index, int count) {
			agent.preMove(engine.d_kb, engine.d_kb.getParams(), d_dt);
		}
	}

	private static abstract class AAgentProc<T extends IAgent> implements IProc<T> {
		private final Engine d_engine;

		public AAgentProc(Engine engine) {
			this.d_engine = engine;
		}

		/**
		 * Agents that are already done are skipped by every agent phase: init, pre-move, update
		 * and AI.
		 */
		@Override
		public void process(T agent, int index, int count) {
			if (!agent.isDone()) {
				process(d_engine, agent, index, count);
			}
		}

		protected abstract void process(Engine engine, T agent, int index, int count);
	}
}
