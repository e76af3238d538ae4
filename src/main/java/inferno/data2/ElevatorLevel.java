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

	private final double d_pickupTime;

	private final double d_dischargeTime;

	/**
	 * Arguments in file order: the travel time from the discharge floor up to this level (the
	 * car's arrival), the travel time from this level down to the discharge floor (its departure),
	 * and the time the level comes into service.
	 */
	public ElevatorLevel(int levelId, ANode pickupNode, double doorOpenTime, double doorCloseTime,
			double arrivalTime, double departTime, double firstAvailable) {
		this.levelId = levelId;
		this.pickupNode = pickupNode;
		this.openTime = doorOpenTime;
		this.closeTime = doorCloseTime;
		this.tFirstAvailable = firstAvailable;
		// The arrival time becomes the upward travel time, and the departure time becomes the
		// downward one.
		d_pickupTime = arrivalTime;
		d_dischargeTime = departTime;
	}

	/** The pure travel time from the discharge floor up to this level. */
	public double getPickupTime() {
		return d_pickupTime;
	}

	/**
	 * The full time of a trip from the discharge level to this level, doors included: the
	 * discharge doors close, the car travels, and the doors here open.
	 */
	public double getPickupTimeTot(Elevator e) {
		// E.g. discharge doors close in 3, travel 10, doors here open in 2: 15 in all.
		return dischargeLevel(e).closeTime + d_pickupTime + openTime;
	}

	/** The pure travel time from this level to the discharge floor. */
	public double getDischargeTime() {
		return d_dischargeTime;
	}

	/**
	 * The full time from this level down to discharge, doors included: the doors here close, the
	 * car travels, and the discharge doors open.
	 */
	public double getDischargeTimeTot(Elevator e) {
		// Uses this level's close time and the discharge level's open time, the reverse of
		// getPickupTimeTot.
		return closeTime + d_dischargeTime + dischargeLevel(e).openTime;
	}

	/** The elevator's discharge level; this level when the elevator names none. */
	private ElevatorLevel dischargeLevel(Elevator e) {
		ElevatorLevel d = e.getDischargeLevel();
		// Without a named discharge level, this level's own door times stand in for it.
		return d != null ? d : this;
	}

	@Override
	public String toString() {
		// Prints null when there is no pickup node rather than failing.
		return "ElevatorLevel[" + levelId + ", " + (pickupNode != null ? pickupNode.name : null) + "]";
	}
}
