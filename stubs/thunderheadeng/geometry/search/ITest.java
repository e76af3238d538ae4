/*
 * Stand-in for the maker's geometry library interface thunderheadeng.geometry.search.ITest: a
 * small working replacement with only the members this project calls.
 */
package thunderheadeng.geometry.search;

/**
 * A spatial query that reports how an item (e.g. a box) relates to the query.
 */
@FunctionalInterface
public interface ITest<T> {

	/**
	 * The containment of instance with respect to the query.
	 */
	Containment test(T instance);
}
