package inferno.data2;

/**
 * Packs an occupant's integer priority level and a 0..1 tie-break perturbation into one double
 * priority value.
 */
public class OccPriority {

	/** Builds the priority value from a level and a tie-breaking perturbation. */
	public static double init(int level, double perturb) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** Compares only the levels: >0 if p1 ranks above p2, 0 if equal, <0 if below. */
	public static int compareLevels(double p1, double p2) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** A strict order over priority values; the sign puts the higher priority first. */
	public static int compareStrict(double p1, double p2) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** True if the value is marked as locally highest. */
	public static boolean isLocallyHighest(double priority) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The normal (not raised) form of a priority. */
	public static double lower(double priority) {
		throw new UnsupportedOperationException("not written yet");
	}

	/** The same level marked as temporarily raised. */
	public static double raise(double priority) {
		throw new UnsupportedOperationException("not written yet");
	}
}
