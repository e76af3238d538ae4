/*
 * Stand-in for the maker's utility library interface thunderheadeng.util.stat.IUrn: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.util.stat;

import java.util.Collection;
import java.util.Map;

/**
 * A discrete weighted distribution ("urn") over values; a draw picks one entry by weight.
 */
public interface IUrn<T> extends IDistributedVal<T> {

	/**
	 * Adds each distinct item to out.
	 */
	void getUnique(Collection<? super T> out);

	/**
	 * Each item with its weight, in the urn's order.
	 */
	Map<T, Double> getWeights();
}
