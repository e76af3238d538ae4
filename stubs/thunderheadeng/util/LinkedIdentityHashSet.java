/*
 * Stand-in for the maker's utility library class thunderheadeng.util.LinkedIdentityHashSet: a
 * small working replacement with only the members this project calls.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * A set that compares elements by identity (==) and iterates in insertion order.
 */
public class LinkedIdentityHashSet<E> extends AbstractSet<E> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Set<E> d_set = Collections.newSetFromMap(new LinkedIdentityHashMap<E, Boolean>());

	/**
	 * An empty set.
	 */
	public LinkedIdentityHashSet() {
	}

	/**
	 * An empty set sized for expectedSize elements.
	 */
	public LinkedIdentityHashSet(int expectedSize) {
	}

	/**
	 * A set holding c's elements (each reference once, in c's order).
	 */
	public LinkedIdentityHashSet(Collection<? extends E> c) {
		addAll(c);
	}

	@Override
	public boolean add(E e) {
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
	public Iterator<E> iterator() {
		return d_set.iterator();
	}

	@Override
	public int size() {
		return d_set.size();
	}
}
