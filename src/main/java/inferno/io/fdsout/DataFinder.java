package inferno.io.fdsout;

import java.io.Serializable;

/**
 * Finds fire-simulation output data files and lists the quantities they contain.
 */
public abstract class DataFinder implements Serializable {
	static final long serialVersionUID = 1L;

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
			this.fdsName = fdsName;
			this.friendlyName = friendlyName;
			this.unit = unit;
		}
	}
}
