package inferno.sim;

import java.io.PrintStream;
import java.io.Serializable;

/**
 * Simulation parameters read from the [param] section: time steps, output file names, run modes,
 * plus the two console streams.
 */
public class Param implements Serializable
{
	static final long serialVersionUID = 1L;

	/* Console */
	/** Stream for progress and status messages. */
	public transient PrintStream out = System.out;
	/** Stream for errors and warnings. */
	public transient PrintStream err = System.err;

	/* Time */
	/** Initial (nominal) simulation time step (s). */
	public double dt_init;
	/** Simulation end time (0 = run until everyone is done). */
	public double max_time;
	/** Interval of visual frames (<= 0 disables). */
	public double dt_vis;
	/** Interval of CSV frames (<= 0 disables). */
	public double dt_csv_data;
	/** Interval of automatic snapshots (<= 0 disables). */
	public double dt_snapshot;
	/** Wall-clock interval (s) between progress messages to observers. */
	public double dt_wall_meta;
	/** Simulation-time interval between door queue estimate refreshes. */
	public double door_queue_update_interval;
	/** Follow wall-clock time. */
	public boolean realtime;
	/** Debug delay per step (ms, 0 = none). */
	public long slower;

	/* Modes */
	/** Reactive (inverse) steering instead of the simple flow-based (SFPE) mode. */
	public boolean reactive_steering;
	/** Keep the occupant finder up to date and prevent collisions. */
	public boolean handle_collisions;
	/** Stop when no agents remain and all sources are finished. */
	public boolean shutdown_empty;
	/** Show the debug window; written by the engine. */
	public boolean show_vis;

	/* Movement and doors */
	/** Door flow from the density model (SFPE mode). */
	public boolean door_flow_from_density;
	/** Maximum specific flow; infinite means unlimited. */
	public double specific_flowrate_max;
	/** Lowest fraction of the nominal door flowrate assumed available to a queue. */
	public double min_flowrate_factor;
	/** Maximum occupant density for node queues. */
	public double density_max;
	/** Boundary layer thickness (m) subtracted from stair areas. */
	public double boundary_layer;
	/** Clearance tolerance for mesh trimming. */
	public double max_trim_error;

	/* Fire data */
	/** Whether to link fire-output data. */
	public boolean smvDataEnable;
	/** Path of the Smokeview file. */
	public String smvDataFilePath;

	/* Output files */
	/** Base path of outputs; its last path element is the simulation name. */
	public String out_snapshot_base;
	public String out_occ_time_history;
	public String out_geom_time_history;
	public String out_room_usage;
	public String out_door_usage;
	/** Per-occupant CSV file name pattern containing "{id}". */
	public String out_occ_individual;
	public String out_summary;
	public String out_performance;
	public String out_report;

	/** Sets the parameter called name from its text value, converted to the field's type. */
	public void set(String name, String value)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
