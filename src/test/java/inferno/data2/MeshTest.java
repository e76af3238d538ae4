package inferno.data2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import inferno.parse2.SimpleParser;
import inferno.sim.KB;
import inferno.sim.VehicleBody;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The navigation mesh as the parser builds it from mesh/mesh_two_rooms.txt: rooms A (x 0..4) and B
 * (x 4..8), 4 m deep, a wall at x = 4 with door D (from B to A) from y = 1 to 3, and exit E on x = 8.
 */
public class MeshTest {
	private static KB s_kb;
	private static Mesh s_mesh;

	@BeforeClass
	public static void parse() throws Exception {
		try (InputStream in = MeshTest.class.getResourceAsStream("/mesh/mesh_two_rooms.txt")) {
			SimpleParser parser = new SimpleParser(in);
			parser.run();
			s_kb = parser.getKB();
		}
		// Parsed once for the class; every test reads the same mesh object.
		s_mesh = s_kb.getMesh();
	}

	private static ANode node(String name) {
		// get() throws when no node has the name, which fails the test.
		return s_kb.getNodes().stream().filter(n -> n.name.equals(name)).findFirst().get();
	}

	private static TriPoint at(double x, double y) {
		Point3d p = new Point3d(x, y, 0);
		// getTri gives null for a point outside the mesh.
		return new TriPoint(s_mesh.getTri(p), p);
	}

	private static WingedEdge edgeOf(String doorName) {
		return Arrays.stream(s_mesh.getEdges()).filter(e -> e.isDoor() && e.data.node.name.equals(doorName))
				.findFirst().get();
	}

	@Test
	public void trianglesKeepFileOrderAndAreFoundByPoint() {
		Tri[] tris = s_mesh.getTris();
		assertEquals(8, tris.length);
		// line 5 of [navmesh] is "1 open 1 6 2"
		assertSame(node("Room B"), tris[4].node);
		assertEquals(new Point3d(8, 0, 0), tris[4].v[1].p);
		assertEquals(Arrays.asList(tris).subList(0, 4), node("Room A").getMesh());
		// Each triangle's center lies inside it, so the point lookup returns that same triangle.
		for (Tri t : tris)
			assertSame(t, s_mesh.getTri(t.center));
		assertNull(s_mesh.getTri(new Point3d(9, 1, 0)));
		// At z = 5 no triangle is found, even though (1, 1) lies inside room A in plan.
		assertNull(s_mesh.getTri(new Point3d(1, 1, 5)));
		assertEquals(2.0, tris[0].getArea(), 1e-12);

		// a triangle that repeats a vertex or names one that does not exist is refused
		MeshBuilder mb = new MeshBuilder(new ArrayList<>(Arrays.asList(new Point3d(), new Point3d(1, 0, 0))));
		// Repeats vertex 0.
		assertNull(mb.addTri(null, null, 0, 0, 1));
		// Vertex 2 does not exist, since the builder holds only two points.
		assertNull(mb.addTri(null, null, 0, 1, 2));
	}

	@Test
	public void neighboursDoorsWallsAndExits() {
		Tri[] tris = s_mesh.getTris();
		WingedEdge inner = tris[0].eu[2].wedge; // vertexes 2-0, shared with triangle 1
		assertSame(tris[1], inner.otherTri(tris[0]));
		assertSame(tris[0], Mesh.getSharedTri(inner, tris[0].eu[0].wedge));

		// the boundary line 1-2 parts triangles 0 and 4, though both use it
		WingedEdge wall = tris[0].eu[1].wedge;
		assertTrue(wall.isBoundary());
		assertNull(wall.otherTri(tris[0]));
		assertNull(Mesh.getSharedTri(wall, tris[4].eu[2].wedge));

		WingedEdge door = edgeOf("Door D");
		assertFalse(door.isBoundary());
		assertFalse(door.isExit());
		// t1 lies in the door's first room (B, though A's triangle comes first in the file), the
		// POSITIVE destination, and left of n1 to n2
		assertSame(tris[6], door.t1);
		assertSame(tris[1], door.t2);
		assertSame(door.t1, door.getDestTri(DoorDir.POSITIVE));
		assertEquals(DoorDir.NEGATIVE, door.getDir(tris[1]));
		assertTrue(door.whichSide(new Point3d(5, 2, 0), 0) > 0);
		assertEquals(Arrays.asList(door), node("Door D").getDoorEdges());

		WingedEdge exit = edgeOf("Exit E");
		assertTrue(exit.isExit());
		assertFalse(exit.isBoundary());
		assertNull(exit.t2);
		assertEquals(DoorDir.NEGATIVE, exit.getDir((Tri) null));
	}

	@Test
	public void doorSegmentsAndObstruction() {
		WingedEdge door = edgeOf("Door D");
		// the walls beside the door keep a 0.25 m disc 0.25 m off each end
		Point3d[] seg = s_mesh.getEdgeSegment(door, new Point3d(4, 2, 0), 0.25);
		// The door spans y 1..3. Keeping the 0.25 disc 0.25 from each end leaves 1.25..2.75.
		assertEquals(1.25, Math.min(seg[0].y, seg[1].y), 1e-6);
		assertEquals(2.75, Math.max(seg[0].y, seg[1].y), 1e-6);
		assertEquals(4, seg[0].x, 1e-9);
		// A radius of 1.1 leaves nothing of the door, because 1 + 1.1 > 3 - 1.1.
		assertNull(s_mesh.getEdgeSegment(door, new Point3d(4, 2, 0), 1.1));
		s_mesh.shrinkInternalEdgesFromBoundary(Arrays.asList(0.5));
		// Once edges are shrunk by 0.5, the lower end sits 0.5 in from y = 1.
		seg = s_mesh.getEdgeSegment(door, null, 0.5);
		assertEquals(1.5, Math.min(seg[0].y, seg[1].y), 1e-6);

		assertFalse(s_mesh.isPathObstructed(at(1, 2), at(7, 2), 0, e -> true));
		// A filter that rejects door edges treats the door as wall.
		assertTrue(s_mesh.isPathObstructed(at(1, 2), at(7, 2), 0, e -> !e.isDoor()));
		// At y = 0.5 the line passes below the door and hits the wall at x = 4.
		assertTrue(s_mesh.isPathObstructed(at(1, 0.5), at(7, 0.5), 0, e -> true));
		// the door's sides lie 1 m from the line: a 1.5 m wide path passes, a 2.5 m one does not
		assertFalse(s_mesh.isPathObstructed(at(1, 2), at(7, 2), 1.5, e -> true));
		assertTrue(s_mesh.isPathObstructed(at(1, 2), at(7, 2), 2.5, e -> true));
	}

	@Test
	public void wallsNearAPointAndSweptDiscs() {
		List<Mesh.EdgeDist> close = s_mesh.getCloseBoundaries(null, new Point3d(3.8, 0.5, 0), null, 0.3,
				pc -> true);
		assertEquals(1, close.size());
		// The nearest wall, x = 4, is 0.2 m away, so the squared distance is 0.04. No other wall
		// lies within 0.3.
		assertEquals(0.04, close.get(0).distSq, 1e-9);

		TriPoint from = at(1, 2);
		Mesh.ShapeTrace stop = s_mesh.traceMovingShape(from, new Vector3d(-3, 0, 0), pc -> true, 1,
				new CylinderShape(from.p, 0.25, 0, new Vector3d(-1, 0, 0), 0));
		// Moving 3 m west from x = 1, a 0.25 disc stops when it touches the wall at x = 0.
		assertEquals(0.25, stop.loc.p.x, 1e-5);
		assertTrue(stop.boundary.isBoundary());
		Mesh.ShapeTrace through = s_mesh.traceMovingShape(from, new Vector3d(6, 0, 0), pc -> true, 1,
				new CylinderShape(from.p, 0.25, 0, new Vector3d(1, 0, 0), 0));
		assertNull(through.boundary);
		// Moving 6 m east through the door, the disc hits no wall and ends in the triangle holding
		// (7, 2).
		assertSame(s_mesh.getTri(new Point3d(7, 2, 0)), through.loc.tri);
	}

	@Test
	public void vehicleOutlineFollowsPlacement() {
		// a 2 m x 1 m body facing +x, with helper places 1.5 m ahead and behind
		Point3d[] rect = { new Point3d(-1, -0.5, 0), new Point3d(1, -0.5, 0), new Point3d(1, 0.5, 0),
				new Point3d(-1, 0.5, 0) };
		VehicleBody body = new VehicleBody(new Point3d(), rect, 1, Arrays.asList(new Point3d(1.5, 0, 0),
				new Point3d(-1.5, 0, 0)), VehicleBody.AnimType.BED, new Point3d(), "");
		PolygonShape shape = new PolygonShape(new Point3d(5, 5, 0), new Vector3d(0, 1, 0), 7, body);
		// Facing +y, the local corner (1, 0.5) turns to (-0.5, 1), which lands at (4.5, 6) about
		// (5, 5).
		assertEquals(0, shape.getPoints()[2].distance(new Point3d(4.5, 6, 0)), 1e-9);
		assertEquals(2, shape.getLength(), 1e-9);
		assertEquals(1, shape.getWidth(), 1e-9);
		// The length runs along y, 1 m each way, while the width is only 0.5 m each way along x.
		assertTrue(shape.contains2d(new Point3d(5, 5.9, 0)));
		assertFalse(shape.contains2d(new Point3d(5.9, 5, 0)));
		// The side at x = 5.5 lies 1.5 m from (7, 5).
		assertEquals(1.5, shape.getNearDist2d(new Point3d(7, 5, 0)), 1e-9);
		PolygonShape outer = shape.transform(new Point3d(5, 5, 0), new Vector3d(0, 1, 0), true);
		// 3 m is the span between the helper places 1.5 m ahead and behind.
		assertEquals(3, outer.getLength(), 1e-9);
		// 2 m × 1 m.
		assertEquals(2, shape.getProjectedArea(), 1e-9);
	}
}
