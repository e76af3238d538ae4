package inferno.data2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The priority encoding: levels order first, a raised priority outranks its plain level until
 * lowered, and the perturbation only breaks ties.
 */
public class OccPriorityModelTest {

	@Test
	public void levelsRaiseAndTieBreaks() {
		double low = OccPriority.init(0, 0.9);
		double high = OccPriority.init(1, 0.1);
		// Even the largest perturbation below 1 stays inside level 3.
		double almostOne = OccPriority.init(3, Math.nextDown(1.0));

		assertTrue(OccPriority.compareLevels(high, low) > 0);
		assertEquals(0, OccPriority.compareLevels(low, OccPriority.init(0, 0.2)));
		// A perturbation of almost 1 is not mistaken for a raised priority.
		assertFalse(OccPriority.isLocallyHighest(almostOne));
		assertEquals(0, OccPriority.compareLevels(almostOne, OccPriority.init(3, 0)));

		double raised = OccPriority.raise(low);
		assertTrue(OccPriority.isLocallyHighest(raised));
		assertTrue(OccPriority.compareLevels(raised, low) > 0);
		assertTrue(OccPriority.compareLevels(high, raised) > 0);
		// Raising twice equals raising once, and lowering a plain priority leaves it unchanged.
		assertEquals(raised, OccPriority.raise(raised), 0);
		assertEquals(low, OccPriority.lower(raised), 1e-12);
		assertEquals(low, OccPriority.lower(low), 0);

		// a plain level from the file is that level with no perturbation
		assertEquals(OccPriority.init(2, 0), 2.0, 0);
		// the strict order puts the higher value first
		assertTrue(OccPriority.compareStrict(OccPriority.init(0, 0.95), low) < 0);
		// The higher level comes first whatever the perturbations.
		assertTrue(OccPriority.compareStrict(high, low) < 0);
	}
}
