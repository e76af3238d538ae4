package inferno.data2.value;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import inferno.sim.OccProfileSim;

public class PiecewiseFunction1dTest {

	private static final double TOL = 1e-9;

	@Test
	public void fundamentalCurveInterpolatesAndHoldsItsEnds() {
		// full speed up to 0.55 pers/m2, then a line down to 0.15 of it, which holds beyond
		IFunction1d f = OccProfileSim.getSFPEFundamentalCurve(0.15);
		PiecewiseFunction1d pw = (PiecewiseFunction1d) f;
		// Read from the curve, so the test holds whatever density ends the falling line.
		double xEnd = pw.x[1];
		assertEquals(1.0, f.get(0), TOL);
		assertEquals(1.0, f.get(0.55), TOL);
		// The midpoint of the falling line gives the average of 1 and 0.15.
		assertEquals((1.0 + 0.15) / 2, f.get((0.55 + xEnd) / 2), TOL);
		assertEquals(0.15, f.get(xEnd), TOL);
		assertEquals(0.15, f.get(xEnd + 10), TOL);
	}

	@Test
	public void extrapolationContinuesTheEndSegments() {
		// Points (0,1), (1,3), (2,4). Extending the end slopes gives 2 × -1 + 1 = -1 at x = -1 and
		// 4 + 2 = 6 at x = 4.
		IFunction1d f = PiecewiseFunction1d.newFunction(true, 0, 1, 1, 3, 2, 4);
		assertEquals(-1.0, f.get(-1), TOL);
		assertEquals(2.0, f.get(0.5), TOL);
		assertEquals(3.5, f.get(1.5), TOL);
		assertEquals(6.0, f.get(4), TOL);
	}

	@Test
	public void areaUnderCurveCoversThePiecesAndTheHeldEnd() {
		// a source flow rate ramping from 0 to 1 occ/s over 10 s, then holding
		IFunction1d rate = PiecewiseFunction1d.newFunction(false, 0, 0, 10, 1);
		// A triangle of 10 × 1 / 2 = 5. Holding 1 from 10 s to 20 s adds 10 more.
		assertEquals(5.0, rate.getAUC(0, 10), TOL);
		assertEquals(15.0, rate.getAUC(0, 20), TOL);
		// 5 × 0.5 / 2 = 1.25.
		assertEquals(1.25, rate.getAUC(0, 5), TOL);
		assertEquals(3.75, rate.getAUC(5, 10), TOL);
		// Reversed bounds give the negated area.
		assertEquals(-5.0, rate.getAUC(10, 0), TOL);
	}

	@Test
	public void areaUnderCurveTakesEachSideOfAStep() {
		// 0.5 occ/s, none from 10 s to 20 s, then 0.5 again: x repeated at each step
		IFunction1d rate = PiecewiseFunction1d.newFunction(false, 0, 0.5, 10, 0.5, 10, 0, 20, 0, 20, 0.5, 30, 0.5);
		assertEquals(5.0, rate.getAUC(0, 10), TOL);
		assertEquals(0.0, rate.getAUC(10, 20), TOL);
		assertEquals(5.0, rate.getAUC(20, 30), TOL);
		// 2.5 from 5 s to 10 s, none up to 20 s, and 2.5 from 20 s to 25 s.
		assertEquals(5.0, rate.getAUC(5, 25), TOL);
	}
}
