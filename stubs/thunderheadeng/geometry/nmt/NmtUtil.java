/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.nmt.NmtUtil: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.geometry.nmt;

import java.util.function.IntPredicate;

/**
 * Helpers for the non-manifold model.
 */
public final class NmtUtil {

	private NmtUtil() {
	}

	/**
	 * True when any of the groups passes the filter.
	 */
	public static boolean testGroups(int[] groups, IntPredicate filter) {
		for (int g : groups) {
			if (filter.test(g)) return true;
		}
		return false;
	}
}
