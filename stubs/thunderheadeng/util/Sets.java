/*
 * Stand-in for the maker's utility library class thunderheadeng.util.Sets: a small working
 * replacement with only the members this project calls.
 */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builds sets from arrays.
 */
public final class Sets {

	private Sets() {
	}

	/**
	 * An insertion-ordered LinkedHashSet of the items.
	 */
	@SafeVarargs
	public static <T> Set<T> fromArrayLHS(T... items) {
		return new LinkedHashSet<>(Arrays.asList(items));
	}

	/**
	 * A LinkedIdentityHashSet of the items.
	 */
	@SafeVarargs
	public static <T> Set<T> fromArrayLIHS(T... items) {
		return new LinkedIdentityHashSet<>(Arrays.asList(items));
	}
}
