/*
 * Part of the stand-in for the maker's utility library package thunderheadeng.util.stat: a
 * helper shared by the replacement curves (not a class of the original library).
 */
package thunderheadeng.util.stat;

import java.util.Random;
import java.util.function.DoubleSupplier;

/**
 * Draws from a distribution truncated to [min, max].
 */
final class CurveUtil {

	private static final int MAX_TRIES = 1000;

	private CurveUtil() {
	}

	/**
	 * Draws from draw until the value lies in [min, max]; after many misses (bounds far in a
	 * tail) it gives a uniform value in the bounds. The draws use only rand, so a seed repeats
	 * them.
	 */
	static double sampleBounded(Random rand, double min, double max, DoubleSupplier draw) {
		if (max <= min) {
			return min;
		}
		for (int i = 0; i < MAX_TRIES; i++) {
			double v = draw.getAsDouble();
			if (v >= min && v <= max) {
				return v;
			}
		}
		return min + rand.nextDouble() * (max - min);
	}
}
