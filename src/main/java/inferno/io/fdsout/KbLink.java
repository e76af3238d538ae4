package inferno.io.fdsout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Links the knowledge base to fire-simulation output data: the inquisitor and the sensors sampled
 * for the occupants.
 */
public class KbLink implements Serializable {
	static final long serialVersionUID = 1L;

	private final DataInquisitor d_inquisitor;
	private final List<SensorInfo> d_sensors;

	/**
	 * One sensor: the quantity to sample and the label it is shown and written under.
	 */
	public static class SensorInfo implements Serializable {
		static final long serialVersionUID = 1L;

		/** The sampled quantity. */
		public final DataFinder.Quantity quantity;
		/** The label of the sensor. */
		public final String label;

		/**
		 * A sensor of the quantity with the given label.
		 */
		public SensorInfo(DataFinder.Quantity quantity, String label) {
			this.quantity = quantity;
			this.label = label;
		}
	}

	/**
	 * A link with no sensors yet.
	 */
	public KbLink(DataInquisitor inquisitor) {
		d_inquisitor = inquisitor;
		// A fresh mutable list owned by this link.
		d_sensors = new ArrayList<>();
	}

	/**
	 * Adds a sensor to sample.
	 */
	public void addSensor(SensorInfo sensor) {
		// Duplicates are kept.
		d_sensors.add(sensor);
	}

	/**
	 * The last time covered by the fire data.
	 */
	public double getEndTime() {
		// Negative infinity when the data have no frames.
		return d_inquisitor.getEndTime();
	}

	/**
	 * The inquisitor on the fire data.
	 */
	public DataInquisitor getInquisitor() {
		return d_inquisitor;
	}

	/**
	 * The sensors to sample, in the order they were added.
	 */
	public List<SensorInfo> getSensors() {
		// The list itself, not a copy: changes by the caller show here.
		return d_sensors;
	}
}
