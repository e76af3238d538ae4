/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.search.CollResult: a
 * small working replacement with only the members this project calls.
 */
package thunderheadeng.geometry.search;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Search result that collects the hits into a collection.
 */
public class CollResult<T> implements IResult<T> {

	private final Collection<? super T> d_out;
	private final Class<T> d_type;
	private final Predicate<? super T> d_filter;

	/**
	 * Adds to out each hit that is an instance of type and passes filter.
	 */
	public CollResult(Collection<? super T> out, Class<T> type, Predicate<? super T> filter) {
		d_out = out;
		d_type = type;
		d_filter = filter;
	}

	@Override
	public void mark(T obj, Containment cont) {
		if (d_type.isInstance(obj) && d_filter.test(obj)) d_out.add(obj);
	}
}
