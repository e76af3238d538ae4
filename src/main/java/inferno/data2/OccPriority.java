package inferno.data2;

/**
 * Packs an occupant's integer priority level and a 0..1 tie-break perturbation into one double
 * priority value: the level is the whole part, and the fraction holds the perturbation in
 * [0, 0.5), or in [0.5, 1) while the priority is raised. So a plain level n is init(n, 0).
 */
public class OccPriority {

	private static final double s_raised = 0.5;

	/** Builds the priority value from a level and a tie-breaking perturbation. */
	public static double init(int level, double perturb) {
		// kept below the raised mark, also where rounding would reach it
		return Math.min(level + s_raised * Math.max(perturb, 0), Math.nextDown(level + s_raised));
	}

	/**
	 * Compares only the levels (a raised priority ranks above its plain level): >0 if p1 ranks above
	 * p2, 0 if equal, <0 if below.
	 */
	public static int compareLevels(double p1, double p2) {
		// floor(p / 0.5) counts half levels, so raised 3 (7) ranks above plain 3 (6) and below 4
		// (8).
		return Double.compare(Math.floor(p1 / s_raised), Math.floor(p2 / s_raised));
	}

	/** A strict order over priority values; the sign puts the higher priority first. */
	public static int compareStrict(double p1, double p2) {
		return Double.compare(p2, p1);
	}

	/** True if the value is marked as locally highest. */
	public static boolean isLocallyHighest(double priority) {
		// A fraction at or above 0.5 marks a raised priority.
		return priority - Math.floor(priority) >= s_raised;
	}

	/** The normal (not raised) form of a priority. */
	public static double lower(double priority) {
		return isLocallyHighest(priority) ? priority - s_raised : priority;
	}

	/** The same level marked as temporarily raised. */
	public static double raise(double priority) {
		// Raising an already raised value leaves it unchanged.
		return isLocallyHighest(priority) ? priority : priority + s_raised;
	}
}
