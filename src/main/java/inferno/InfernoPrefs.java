package inferno;

import thunderheadeng.util.IPropertySet.Prop;

/**
 * Keys of the simulator's system-property switches for optional outputs.
 */
public class InfernoPrefs {

	/** Enables the periodic snapshots. */
	public static final Prop<Boolean> INCLUDE_SNAPSHOT = new Prop<>("inferno.include_snapshot", true);
	/** Enables the report document. */
	public static final Prop<Boolean> INCLUDE_REPORT = new Prop<>("inferno.include_report", true);
	/** Enables the performance output file. */
	public static final Prop<Boolean> INCLUDE_POUT = new Prop<>("inferno.include_pout", true);
	/** Enables the startup and CPU times in the summary. */
	public static final Prop<Boolean> INCLUDE_TOUT = new Prop<>("inferno.include_tout", true);
}
