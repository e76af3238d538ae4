/*
 * Checks the geometry helpers the simulator uses: signed angles and rotation about a point,
 * whether a segment meets a polygon, seek curves cut short by walls or by edges a filter rejects,
 * and wall sliding. The seek-curve and sliding tests each build a fresh KB through parse(), which
 * reads path/path_rooms.txt with SimpleParser.
 */
package inferno.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import inferno.data2.Occupant;
import inferno.data2.WingedEdge;
import inferno.parse2.SimpleParser;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.path.EdgeFilters;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Filters;

/**
 * The geometry helpers the simulator relies on for orientation, clipping and wall sliding.
 */
public class GeomPathsTest {

	@Test
	public void anglesAndRotationsTurnCounterClockwise() {
		// z is ignored, as VehicleAgent passes (1, 0, position.z)
		assertEquals(Math.PI / 2, Inter.angle(new Vector3d(1, 0, 5), new Vector3d(0, 1, 0)), 1e-12);
		assertEquals(-Math.PI / 2, Inter.angle(new Vector3d(1, 0, 0), new Vector3d(0, -1, 0)), 1e-12);
		// Util.angle2d gives +π/2 for the same clockwise pair that Inter.angle gives −π/2, so its
		// sign runs the other way.
		assertEquals(Math.PI / 2, Util.angle2d(new Vector3d(1, 0, 0), new Vector3d(0, -1, 0)), 1e-12);
		Vector3d t = new Vector3d(1, 0, 3);
		// The offset (0, −1) from the pivot (1, 1) turns to (1, 0), giving (2, 1); z stays 3.
		Inter.rotateTuple2D(t, (float) (Math.PI / 2), new Point3d(1, 1, 0));
		assertTrue(t.epsilonEquals(new Vector3d(2, 1, 3), 1e-6));
	}

	@Test
	public void segmentPolygonIntersection() {
		Point3d[] square = { new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0), new Point3d(0, 1, 0) };
		assertTrue(Inter.isectLineSegPoly(new Point3d(-1, 0.5, 0), new Point3d(0.5, 0.5, 0), square));
		// A segment lying wholly inside the polygon counts as meeting it, though it crosses no
		// side.
		assertTrue(Inter.isectLineSegPoly(new Point3d(0.2, 0.2, 0), new Point3d(0.8, 0.8, 0), square));
		assertFalse(Inter.isectLineSegPoly(new Point3d(2, 0, 0), new Point3d(2, 1, 0), square));
	}

	@Test
	public void seekCurveStopsAtWallsAndFilteredEdges() throws Exception {
		KB kb = parse();
		Point3d pos = new Point3d(3, 1.5, 0);
		OccAgent agent = new OccAgent(kb, kb.getParams(),
				new Occupant(0, "P", 0, new OccProfileSim(), null, kb.getMesh().getTri(pos), pos, 0));
		LineSeg3D east = new LineSeg3D(pos, new Point3d(5, 1.5, 0)); // through the South door
		assertEquals(2, Util.generateSeekCurve(kb, agent, east, true, EdgeFilters.acceptAll()).curve.length(), 1e-9);
		// Rejecting doors cuts the 2 m curve to 1 m, where it reaches the door edge.
		assertEquals(1, Util.generateSeekCurve(kb, agent, east, true, e -> !e.isDoor()).curve.length(), 1e-9);
		LineSeg3D south = new LineSeg3D(pos, new Point3d(3, -2, 0));
		SeekCurve c = Util.generateSeekCurve(kb, agent, south, true, EdgeFilters.acceptAll());
		// Heading south, the curve ends after 1.5 m, at the wall on y = 0.
		assertEquals(1.5, c.curve.length(), 1e-9);
		// Sliding along that wall drops the −y part of (1, −1, 0).
		assertTrue(c.wallSlider.slide(new Vector3d(1, -1, 0), false).epsilonEquals(new Vector3d(1, 0, 0), 1e-12));
	}

	private KB parse() throws Exception {
		SimpleParser p = new SimpleParser(getClass().getClassLoader().getResourceAsStream("path/path_rooms.txt"));
		p.run();
		return p.getKB();
	}

	@Test
	public void slideStopsInACorner() throws Exception {
		List<WingedEdge> walls = new ArrayList<>();
		for (WingedEdge e : parse().getMesh().getEdges())
			if (e.isBoundary() && (e.p1().x == 0 && e.p2().x == 0 || e.p1().y == 0 && e.p2().y == 0 && e.p1().x < 4))
				walls.add(e); // Room A's west and south walls
		WallSlider slider = new WallSlider(new Point3d(0.3, 0.3, 0), Filters.acceptAll(), walls);
		// Both walls block (−1, −1), so nothing is left; (−1, 1) keeps only its y part, and a move
		// away from both walls is unchanged.
		assertTrue(slider.slide(new Vector3d(-1, -1, 0), false).epsilonEquals(new Vector3d(), 1e-12));
		assertTrue(slider.slide(new Vector3d(-1, 1, 0), false).epsilonEquals(new Vector3d(0, 1, 0), 1e-12));
		assertTrue(slider.slide(new Vector3d(1, 1, 0), false).epsilonEquals(new Vector3d(1, 1, 0), 1e-12));
	}
}
