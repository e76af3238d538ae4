/*
 * Stand-in for the maker's utility library class thunderheadeng.util.IdentityHashSet: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A hash set that compares elements by identity (==) instead of equals.
 */
public class IdentityHashSet<T> extends AbstractSet<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Set<T> d_set = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());

	/**
	 * An empty set.
	 */
	public IdentityHashSet() {
	}

	/**
	 * A set holding c's elements (each reference once).
	 */
	public IdentityHashSet(Collection<? extends T> c) {
		addAll(c);
	}

	@Override
	public boolean add(T e) {
		return d_set.add(e);
	}

	@Override
	public boolean contains(Object o) {
		return d_set.contains(o);
	}

	@Override
	public boolean remove(Object o) {
		return d_set.remove(o);
	}

	@Override
	public void clear() {
		d_set.clear();
	}

	@Override
	public Iterator<T> iterator() {
		return d_set.iterator();
	}

	@Override
	public int size() {
		return d_set.size();
	}
}
