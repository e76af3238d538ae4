/*
 * Stand-in for the maker's geometry library interface thunderheadeng.geometry.search.IResult: a
 * small working replacement with only the members this project calls.
 */
package thunderheadeng.geometry.search;

/**
 * The callback that receives spatial search hits.
 */
@FunctionalInterface
public interface IResult<T> {

	/**
	 * Receives one hit and its containment.
	 */
	void mark(T obj, Containment cont);
}
