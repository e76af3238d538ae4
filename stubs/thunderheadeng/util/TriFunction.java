/*
 * Stand-in for the maker's utility library interface thunderheadeng.util.TriFunction: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.util;

/**
 * A function of three arguments.
 */
@FunctionalInterface
public interface TriFunction<A, B, C, R> {

	/**
	 * Applies the function.
	 */
	R apply(A a, B b, C c);
}
