package inferno.data2;

/**
 * The animation state of an occupant (idle, moving, and the vehicle variants).
 */
public enum OccAnim {
	/** Standing idle. */
	STANDIDLE,
	/** Walking. */
	WALK,
	/** A wheelchair standing still. */
	WHEELCHAIR_IDLE,
	/** A wheelchair moving. */
	MOVE_WHEELCHAIR,
	/** A bed lying flat. */
	IDLEBEDFLAT;

	/** True for the idle (non-moving) animations. */
	public boolean isIdle() {
		// WALK and MOVE_WHEELCHAIR are the moving states. A new idle state must be added here.
		return this == STANDIDLE || this == WHEELCHAIR_IDLE || this == IDLEBEDFLAT;
	}
}
