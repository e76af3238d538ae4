package inferno.sim;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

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
	public double dt_init = 0.025;
	/** Simulation end time (0 = run until everyone is done). */
	public double max_time;
	/** Interval of visual frames (<= 0 disables). */
	public double dt_vis = 1.0;
	/** Interval of CSV frames (<= 0 disables). */
	public double dt_csv_data = 1.0;
	/** Interval of automatic snapshots (<= 0 disables). */
	public double dt_snapshot;
	/** Wall-clock interval (s) between progress messages to observers. */
	public double dt_wall_meta = 1.0;
	/** Simulation-time interval between door queue estimate refreshes. */
	public double door_queue_update_interval = 1.0;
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
	public boolean shutdown_empty = true;
	/** Show the debug window; written by the engine. */
	public boolean show_vis;

	/* Movement and doors */
	/** Door flow from the density model (SFPE mode). */
	public boolean door_flow_from_density;
	/** Maximum specific flow; infinite means unlimited. */
	public double specific_flowrate_max = Double.POSITIVE_INFINITY;
	/** Lowest fraction of the nominal door flowrate assumed available to a queue. */
	public double min_flowrate_factor = 0.1;
	/** Maximum occupant density for node queues. */
	public double density_max = 1.88;
	/** Boundary layer thickness (m) subtracted from stair areas. */
	public double boundary_layer = 0.15;
	/** Clearance tolerance for mesh trimming. */
	public double max_trim_error = 0.1;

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

	/** The console streams are not saved; a read-back Param uses the process streams. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The saved fields are restored first. The transient streams would otherwise be null.
		in.defaultReadObject();
		out = System.out;
		err = System.err;
	}

	/**
	 * Sets the parameter called name from its text value, converted to the field's type (booleans
	 * take "true" or "1"). An unknown name gives a warning on err and is ignored.
	 */
	public void set(String name, String value)
	{
		Field field;
		try
		{
			// getField finds only public fields, including inherited ones. Any other name counts
			// as unknown.
			field = Param.class.getField(name);
		}
		catch (NoSuchFieldException ex)
		{
			field = null;
		}
		// Static and transient fields are refused like unknown names, so serialVersionUID and the
		// console streams cannot be set from the section.
		if (field == null || Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))
		{
			err.printf("warning: unknown parameter \"%s\" (ignored)%n", name);
			return;
		}
		Class<?> type = field.getType();
		try
		{
			// For booleans, any text but "true" in any case or "1" gives false; "yes" gives false.
			if (type == double.class)
				field.setDouble(this, parseDouble(value));
			else if (type == boolean.class)
				field.setBoolean(this, value.equalsIgnoreCase("true") || value.equals("1"));
			else if (type == long.class)
				field.setLong(this, Long.parseLong(value));
			else
				field.set(this, value);
		}
		catch (IllegalAccessException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/** A double, also accepting "inf", "-inf" and "infinity" in any case. */
	private static double parseDouble(String value)
	{
		// Only the infinity names are compared in lower case. Other text goes to
		// Double.parseDouble unchanged, which throws NumberFormatException on text such as "abc".
		String v = value.toLowerCase();
		if (v.equals("inf") || v.equals("infinity") || v.equals("+inf"))
			return Double.POSITIVE_INFINITY;
		if (v.equals("-inf") || v.equals("-infinity"))
			return Double.NEGATIVE_INFINITY;
		return Double.parseDouble(value);
	}
}
