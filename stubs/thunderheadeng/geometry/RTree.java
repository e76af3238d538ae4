/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.RTree: a small
 * replacement with only the members this project calls.
 */
package thunderheadeng.geometry;

import java.io.Serializable;

import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * R-tree spatial index of items by their boxes.
 */
public class RTree<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * An empty tree.
	 */
	public RTree() {
	}

	/**
	 * Stores item under bounds.
	 */
	public void insert(AABox bounds, T item) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Removes item, if present; true when it was stored.
	 */
	public boolean remove(T item) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Removes everything.
	 */
	public void clear() {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * True when nothing is stored.
	 */
	public boolean isEmpty() {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The box item is stored under, or null when it is not stored.
	 */
	public AABox getBounds(T item) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Calls result.mark(item, containment) for each stored item whose box the test reports as
	 * positive.
	 */
	public void find(ITest<AABox> test, IResult<? super T> result) {
		throw new UnsupportedOperationException("not written yet");
	}
}
