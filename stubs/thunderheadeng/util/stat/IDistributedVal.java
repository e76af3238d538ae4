/*
 * Stand-in for the maker's utility library interface thunderheadeng.util.stat.IDistributedVal:
 * a small working replacement with only the members this project calls.
 */
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Random;

/**
 * A value drawn from a distribution.
 */
public interface IDistributedVal<T> extends Serializable {

	/**
	 * Draws one value using rand.
	 */
	T getValue(Random rand);
}
