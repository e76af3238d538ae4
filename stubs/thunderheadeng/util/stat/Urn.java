/*
 * Stand-in for the maker's utility library class thunderheadeng.util.stat.Urn: a small working
 * replacement with only the members this project calls.
 */
package thunderheadeng.util.stat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * An urn of items with weights; a draw picks an item with probability proportional to its weight
 * (equal weights unless built by {@link UrnUtil}); urns compare by value.
 */
public class Urn<T> implements IUrn<T> {
	private static final long serialVersionUID = 1L;

	private final List<T> d_items;
	private final List<Double> d_weights;

	/**
	 * An urn with equal weights over items.
	 */
	public Urn(Collection<? extends T> items) {
		d_items = new ArrayList<>(items);
		d_weights = new ArrayList<>(Collections.nCopies(d_items.size(), 1.0));
	}

	/**
	 * An urn with equal weights over the items of an untyped array.
	 */
	@SuppressWarnings("unchecked")
	public Urn(Object[] items) {
		this((List<T>) Arrays.asList(items));
	}

	/**
	 * An urn over items, item i weighted by weights[i].
	 */
	Urn(List<T> items, List<Double> weights) {
		d_items = new ArrayList<>(items);
		d_weights = new ArrayList<>(weights);
	}

	@Override
	public T getValue(Random rand) {
		double total = 0;
		for (double w : d_weights) total += w;
		double r = rand.nextDouble() * total;
		for (int i = 0; i < d_items.size(); i++) {
			r -= d_weights.get(i);
			if (r < 0) return d_items.get(i);
		}
		return d_items.isEmpty() ? null : d_items.get(d_items.size() - 1);
	}

	@Override
	public void getUnique(Collection<? super T> out) {
		for (T t : getWeights().keySet()) out.add(t);
	}

	@Override
	public Map<T, Double> getWeights() {
		Map<T, Double> ret = new LinkedIdentityHashMap<>();
		for (int i = 0; i < d_items.size(); i++) {
			Double w = ret.get(d_items.get(i));
			ret.put(d_items.get(i), (w == null ? 0 : w) + d_weights.get(i));
		}
		return ret;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Urn)) return false;
		Urn<?> that = (Urn<?>) o;
		return d_items.equals(that.d_items) && d_weights.equals(that.d_weights);
	}

	@Override
	public int hashCode() {
		return 31 * d_items.hashCode() + d_weights.hashCode();
	}

	@Override
	public String toString() {
		return "urn" + d_items + d_weights;
	}
}
