package inferno.data2;

import java.io.Serializable;

/**
 * One stop of an elevator: its pickup node (the car at that floor), when it comes into service,
 * its door open and close times, and its travel times to and from the discharge floor.
 */
public class ElevatorLevel implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The floor id. */
	public final int levelId;

	/** The car node at this floor. */
	public final ANode pickupNode;

	/** The door-opening time at this level. */
	public final double openTime;

	/** The door-closing time at this level, before the car starts moving. */
	public final double closeTime;

	/** The simulation time at which the level comes into service (0 or less means at once). */
	public final double tFirstAvailable;

	private final double d_departTime;

	private final double d_capacity;

	/**
	 * Arguments in file order; the arrival time is the time the level comes into service.
	 */
	public ElevatorLevel(int levelId, ANode pickupNode, double doorOpenTime, double doorCloseTime,
			double arrivalTime, double departTime, double capacity) {
		this.levelId = levelId;
		this.pickupNode = pickupNode;
		this.openTime = doorOpenTime;
		this.closeTime = doorCloseTime;
		this.tFirstAvailable = arrivalTime;
		d_departTime = departTime;
		d_capacity = capacity;
	}

	/** The pure travel time from the discharge floor up to this level. */
	public double getPickupTime() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The full time of a trip from the discharge level to this level, doors included. */
	public double getPickupTimeTot(Elevator e) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The pure travel time from this level to the discharge floor. */
	public double getDischargeTime() {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The full time from this level down to discharge, doors included. */
	public double getDischargeTimeTot(Elevator e) {
		throw new UnsupportedOperationException("not written yet");
	}
}
