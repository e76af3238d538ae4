package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Tri;

import java.util.function.Predicate;

/**
 * Triangle filters for path searches.
 */
public class TriFilters {
	private TriFilters() {}

	/**
	 * Accepts triangles whose node the filter accepts and that are not dangerous.
	 * fastClosure is still an open choice (callers pass false).
	 */
	public static Predicate<Tri> filterDangerous(Predicate<ANode> nodeFilter, boolean fastClosure) {
		throw new UnsupportedOperationException("not written yet");
	}
}
