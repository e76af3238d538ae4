package inferno.data2;

/**
 * Direction of travel through a door, relative to its two rooms.
 */
public enum DoorDir {
	/** Travel into r1, toward the side of WingedEdge.t1. */
	POSITIVE,
	/** Travel into r2. */
	NEGATIVE;

	/** The reverse direction. */
	public DoorDir opposite() {
		// There are only two values, so applying opposite twice gives back the start.
		return this == POSITIVE ? NEGATIVE : POSITIVE;
	}
}
