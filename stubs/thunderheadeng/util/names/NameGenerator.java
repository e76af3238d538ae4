/*
 * Stand-in for the maker's utility library class thunderheadeng.util.names.NameGenerator: a
 * small working replacement with only the members this project calls.
 */
package thunderheadeng.util.names;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Makes unique names "prefix + zero-padded counter" (counting from 1), skipping names already
 * registered.
 */
public class NameGenerator implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String d_prefix;
	private final int d_pad;
	private final Set<String> d_taken = new HashSet<>();
	private int d_next = 1;

	/**
	 * A generator of names with the given prefix and at least pad digits (flag is not used).
	 */
	public NameGenerator(String prefix, int pad, boolean flag) {
		d_prefix = prefix;
		d_pad = Math.max(1, pad);
	}

	/**
	 * The next name not registered yet; it is not taken until it is registered.
	 */
	public String generateName() {
		String name = format(d_next);
		while (d_taken.contains(name)) {
			d_next++;
			name = format(d_next);
		}
		return name;
	}

	/**
	 * Marks a name as taken.
	 */
	public void registerName(String name) {
		d_taken.add(name);
	}

	private String format(int n) {
		return d_prefix + String.format("%0" + d_pad + "d", n);
	}
}
