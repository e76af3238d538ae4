package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Tri;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Triangle filters for path searches.
 */
public class TriFilters {
	private TriFilters() {}

	/**
	 * Accepts every triangle that is not dangerous, and the dangerous ones of the nodes the
	 * filter accepts. Nothing in a model marks a triangle dangerous yet, so every triangle is
	 * accepted; fastClosure is still an open choice (callers pass false) and changes nothing.
	 */
	public static Predicate<Tri> filterDangerous(Predicate<ANode> nodeFilter, boolean fastClosure) {
		// Null triangles are rejected. For any other triangle, nodeFilter is still called before
		// isDangerous is asked.
		return (Predicate<Tri> & Serializable) t -> t != null && (nodeFilter.test(t.node) || !isDangerous(t));
	}

	private static boolean isDangerous(Tri t) {
		return false;
	}
}
