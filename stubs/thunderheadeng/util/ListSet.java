/*
 * Stand-in for the maker's utility library class thunderheadeng.util.ListSet: a small working
 * replacement with only the members this project calls.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A Set backed by a list: it keeps insertion order and is cheap for small sizes.
 */
public class ListSet<T> extends AbstractSet<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<T> d_list;

	/**
	 * An empty set with the given initial capacity.
	 */
	public ListSet(int capacity) {
		d_list = new ArrayList<>(capacity);
	}

	/**
	 * A set holding c's distinct elements in order.
	 */
	public ListSet(Collection<? extends T> c) {
		d_list = new ArrayList<>(c.size());
		addAll(c);
	}

	@Override
	public boolean add(T e) {
		if (d_list.contains(e)) return false;
		return d_list.add(e);
	}

	@Override
	public boolean contains(Object o) {
		return d_list.contains(o);
	}

	@Override
	public boolean remove(Object o) {
		return d_list.remove(o);
	}

	@Override
	public void clear() {
		d_list.clear();
	}

	@Override
	public Iterator<T> iterator() {
		return d_list.iterator();
	}

	@Override
	public int size() {
		return d_list.size();
	}
}
