/*
 * Stand-in for the maker's geometry library class thunderheadeng.geometry.AABoxTest: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.geometry;

import java.io.Serializable;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Search test that classifies boxes against a fixed box grown by a tolerance.
 */
public class AABoxTest implements ITest<AABox>, Serializable {
	private static final long serialVersionUID = 1L;

	private final AABox d_box;

	/**
	 * A test against box, grown by tol on every side.
	 */
	public AABoxTest(AABox box, double tol) {
		d_box = new AABox(box.getMin(), box.getMax());
		d_box.set(box.getMinX() - tol, box.getMinY() - tol, box.getMinZ() - tol,
				box.getMaxX() + tol, box.getMaxY() + tol, box.getMaxZ() + tol);
	}

	@Override
	public Containment test(AABox instance) {
		return d_box.test(instance);
	}
}
