/*
 * Stand-in for the maker's utility library class thunderheadeng.util.stat.UrnUtil: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.util.stat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Factory for urns.
 */
public final class UrnUtil {

	private UrnUtil() {
	}

	/**
	 * An urn whose entries are the map's keys, weighted by its values, in the map's iteration
	 * order (identity maps keep equal keys distinct).
	 */
	public static <T> IUrn<T> newUrn(Map<T, Double> weights) {
		List<T> items = new ArrayList<>(weights.size());
		List<Double> w = new ArrayList<>(weights.size());
		for (Map.Entry<T, Double> e : weights.entrySet()) {
			items.add(e.getKey());
			w.add(e.getValue());
		}
		return new Urn<>(items, w);
	}
}
