/*
 * Stand-in for the maker's geometry library enum thunderheadeng.geometry.search.Containment: a
 * small working replacement with only the members this project calls.
 */
package thunderheadeng.geometry.search;

/**
 * The result of a containment test.
 */
public enum Containment {
	/** Disjoint. */
	OUTSIDE(false),
	/** Partly overlapping. */
	INTERSECTS(true),
	/** Wholly inside. */
	INSIDE(true);

	/** True for results that count as a hit (INTERSECTS and INSIDE). */
	public final boolean positive;

	Containment(boolean positive) {
		this.positive = positive;
	}
}
