/*
 * Stand-in for the maker's utility library interface thunderheadeng.util.TriConsumer: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.util;

/**
 * An operation on three arguments.
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {

	/**
	 * Performs the operation.
	 */
	void accept(A a, B b, C c);
}
