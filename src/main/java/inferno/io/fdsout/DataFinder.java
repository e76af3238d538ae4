package inferno.io.fdsout;

import java.io.IOException;
import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * Finds fire-simulation output data files and lists the quantities they contain; the data come in
 * frames, one per output time.
 */
public abstract class DataFinder implements Serializable {
	/**
	 * ix in getValue indexes the array getTimes returns, so both must follow the same ascending
	 * frame order.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * The quantities the data offer.
	 */
	public abstract Quantity[] getQuantities();

	/**
	 * The times of the data frames, ascending.
	 */
	public abstract double[] getTimes();

	/**
	 * The value of quantity q at p in the frame of time index ix; NaN where that frame holds no
	 * data at p.
	 */
	public abstract double getValue(Quantity q, int ix, Point3d p) throws IOException;

	/**
	 * One output quantity available in the fire-simulation data.
	 */
	public static class Quantity implements Serializable {
		static final long serialVersionUID = 1L;

		/** The quantity's name in the fire-simulation output. */
		public final String fdsName;
		/** A readable name. */
		public final String friendlyName;
		/** The unit label. */
		public final String unit;

		/**
		 * A quantity with its output name, readable name and unit.
		 */
		public Quantity(String fdsName, String friendlyName, String unit) {
			// fdsName is the key getValue matches; DataFinderSmvPlot3d compares it with the long
			// labels of the .q entries.
			this.fdsName = fdsName;
			this.friendlyName = friendlyName;
			this.unit = unit;
		}
	}
}
