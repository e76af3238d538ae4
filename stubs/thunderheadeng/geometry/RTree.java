/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.RTree: a small
 * replacement with only the members this project calls.
 */
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * R-tree spatial index of items by their boxes (Guttman's tree with the quadratic split). Items
 * are told apart by identity. Searches may run on several threads at once while nothing changes
 * the tree.
 */
public class RTree<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Most children of a node. */
	private static final int MAX_CHILDREN = 8;

	/** A stored item and its box. */
	private static final class Entry<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		final AABox box;
		final T item;
		Node<T> leaf;

		Entry(AABox box, T item) {
			this.box = box;
			this.item = item;
		}
	}

	/** A node: a leaf holds entries, an inner node holds nodes; all leaves are at one depth. */
	private static final class Node<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		final boolean leaf;
		final List<Entry<T>> entries = new ArrayList<>();
		final List<Node<T>> children = new ArrayList<>();
		Node<T> parent;
		/** Bounds of everything below; null while empty. */
		AABox box;

		Node(boolean leaf) {
			this.leaf = leaf;
		}

		int size() {
			return leaf ? entries.size() : children.size();
		}

		AABox childBox(int i) {
			return leaf ? entries.get(i).box : children.get(i).box;
		}

		void recomputeBox() {
			box = null;
			for (int i = 0; i < size(); i++) {
				box = union(box, childBox(i));
			}
		}
	}

	private Node<T> d_root = new Node<>(true);
	private final Map<T, Entry<T>> d_entries = new IdentityHashMap<>();

	/**
	 * An empty tree.
	 */
	public RTree() {
	}

	/**
	 * Stores item under bounds. An item stored already is moved to the new bounds.
	 */
	public void insert(AABox bounds, T item) {
		if (d_entries.containsKey(item)) {
			remove(item);
		}
		Entry<T> e = new Entry<>(bounds, item);
		d_entries.put(item, e);

		Node<T> leaf = chooseLeaf(bounds);
		leaf.entries.add(e);
		e.leaf = leaf;
		Node<T> split = leaf.size() > MAX_CHILDREN ? split(leaf) : null;
		adjust(leaf, split);
	}

	/**
	 * Removes item, if present; true when it was stored.
	 */
	public boolean remove(T item) {
		Entry<T> e = d_entries.remove(item);
		if (e == null) {
			return false;
		}
		Node<T> node = e.leaf;
		node.entries.remove(e);
		// drop nodes left empty, then shrink the boxes up to the root
		while (node.parent != null && node.size() == 0) {
			Node<T> parent = node.parent;
			parent.children.remove(node);
			node = parent;
		}
		for (Node<T> n = node; n != null; n = n.parent) {
			n.recomputeBox();
		}
		// a root with a single child gives its place to the child
		while (!d_root.leaf && d_root.size() == 1) {
			d_root = d_root.children.get(0);
			d_root.parent = null;
		}
		if (!d_root.leaf && d_root.size() == 0) {
			d_root = new Node<>(true);
		}
		return true;
	}

	/**
	 * Removes everything.
	 */
	public void clear() {
		d_root = new Node<>(true);
		d_entries.clear();
	}

	/**
	 * True when nothing is stored.
	 */
	public boolean isEmpty() {
		return d_entries.isEmpty();
	}

	/**
	 * The box item is stored under, or null when it is not stored.
	 */
	public AABox getBounds(T item) {
		Entry<T> e = d_entries.get(item);
		return e == null ? null : e.box;
	}

	/**
	 * Calls result.mark(item, containment) for each stored item whose box the test reports as
	 * positive. Below a node the test finds INSIDE, every item is marked INSIDE untested.
	 */
	public void find(ITest<AABox> test, IResult<? super T> result) {
		if (d_root.box != null) {
			find(d_root, test, result);
		}
	}

	private void find(Node<T> node, ITest<AABox> test, IResult<? super T> result) {
		Containment c = test.test(node.box);
		if (!c.positive) {
			return;
		}
		if (c == Containment.INSIDE) {
			markAll(node, result);
			return;
		}
		if (node.leaf) {
			for (Entry<T> e : node.entries) {
				Containment ce = test.test(e.box);
				if (ce.positive) {
					result.mark(e.item, ce);
				}
			}
		} else {
			for (Node<T> child : node.children) {
				find(child, test, result);
			}
		}
	}

	private void markAll(Node<T> node, IResult<? super T> result) {
		if (node.leaf) {
			for (Entry<T> e : node.entries) {
				result.mark(e.item, Containment.INSIDE);
			}
		} else {
			for (Node<T> child : node.children) {
				markAll(child, result);
			}
		}
	}

	/** The leaf whose box grows least to take box (ties: the smaller box). */
	private Node<T> chooseLeaf(AABox box) {
		Node<T> node = d_root;
		while (!node.leaf) {
			Node<T> best = null;
			double bestGrowth = 0;
			double bestSize = 0;
			for (Node<T> child : node.children) {
				double size = measure(child.box);
				double growth = measure(union(child.box, box)) - size;
				if (best == null || growth < bestGrowth || (growth == bestGrowth && size < bestSize)) {
					best = child;
					bestGrowth = growth;
					bestSize = size;
				}
			}
			node = best;
		}
		return node;
	}

	/**
	 * Walks up from node, refreshing the boxes and placing the split-off sibling (if any) in the
	 * parent, splitting again where a parent overflows.
	 */
	private void adjust(Node<T> node, Node<T> sibling) {
		while (true) {
			node.recomputeBox();
			if (node.parent == null) {
				if (sibling != null) {
					// grow a new root above the two
					Node<T> root = new Node<>(false);
					root.children.add(node);
					root.children.add(sibling);
					node.parent = root;
					sibling.parent = root;
					root.recomputeBox();
					d_root = root;
				}
				return;
			}
			Node<T> parent = node.parent;
			Node<T> parentSibling = null;
			if (sibling != null) {
				parent.children.add(sibling);
				sibling.parent = parent;
				if (parent.size() > MAX_CHILDREN) {
					parentSibling = split(parent);
				}
			}
			node = parent;
			sibling = parentSibling;
		}
	}

	/**
	 * Quadratic split: the two children that would waste the most space together seed two
	 * groups, and each other child joins the group it enlarges least. node keeps the first
	 * group; the new sibling (same parent to be) with the second is returned.
	 */
	private Node<T> split(Node<T> node) {
		int n = node.size();
		int seedA = 0;
		int seedB = 1;
		double worst = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				double waste = measure(union(node.childBox(i), node.childBox(j))) - measure(node.childBox(i))
						- measure(node.childBox(j));
				if (waste > worst) {
					worst = waste;
					seedA = i;
					seedB = j;
				}
			}
		}

		List<Integer> groupA = new ArrayList<>();
		List<Integer> groupB = new ArrayList<>();
		groupA.add(seedA);
		groupB.add(seedB);
		AABox boxA = union(null, node.childBox(seedA));
		AABox boxB = union(null, node.childBox(seedB));
		int minFill = n / 2 - 1;
		for (int i = 0; i < n; i++) {
			if (i == seedA || i == seedB) {
				continue;
			}
			int left = n - i;
			AABox b = node.childBox(i);
			boolean toA;
			if (groupA.size() + left <= minFill) {
				toA = true;
			} else if (groupB.size() + left <= minFill) {
				toA = false;
			} else {
				double growA = measure(union(boxA, b)) - measure(boxA);
				double growB = measure(union(boxB, b)) - measure(boxB);
				toA = growA < growB || (growA == growB && groupA.size() <= groupB.size());
			}
			if (toA) {
				groupA.add(i);
				boxA = union(boxA, b);
			} else {
				groupB.add(i);
				boxB = union(boxB, b);
			}
		}

		Node<T> sibling = new Node<>(node.leaf);
		if (node.leaf) {
			List<Entry<T>> all = new ArrayList<>(node.entries);
			node.entries.clear();
			for (int i : groupA) {
				node.entries.add(all.get(i));
			}
			for (int i : groupB) {
				Entry<T> e = all.get(i);
				sibling.entries.add(e);
				e.leaf = sibling;
			}
		} else {
			List<Node<T>> all = new ArrayList<>(node.children);
			node.children.clear();
			for (int i : groupA) {
				node.children.add(all.get(i));
			}
			for (int i : groupB) {
				Node<T> c = all.get(i);
				sibling.children.add(c);
				c.parent = sibling;
			}
		}
		node.recomputeBox();
		sibling.recomputeBox();
		return sibling;
	}

	/** A new box around a and b; a may be null. */
	private static AABox union(AABox a, AABox b) {
		AABox u = new AABox();
		if (a == null) {
			u.set(b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ());
		} else {
			u.set(Math.min(a.getMinX(), b.getMinX()), Math.min(a.getMinY(), b.getMinY()),
					Math.min(a.getMinZ(), b.getMinZ()), Math.max(a.getMaxX(), b.getMaxX()),
					Math.max(a.getMaxY(), b.getMaxY()), Math.max(a.getMaxZ(), b.getMaxZ()));
		}
		return u;
	}

	/** The size of a box: its volume, plus its edge lengths so flat boxes still compare. */
	private static double measure(AABox b) {
		double dx = b.getMaxX() - b.getMinX();
		double dy = b.getMaxY() - b.getMinY();
		double dz = b.getMaxZ() - b.getMinZ();
		return dx * dy * dz + 1e-6 * (dx + dy + dz);
	}
}
