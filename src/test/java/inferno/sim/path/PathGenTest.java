/*
 * Each test re-parses path/path_rooms.txt in parse(), so doors closed or made one-way in one test
 * never carry into the next. Routes come from PathGen with a point or edge goal, the body radius R
 * and a path filter built by a lone occupant agent from that occupant's flags. The doors helper
 * reduces a route to the names of the doors it crosses, in order, and the geometry checks compare
 * waypoints and lengths with numbers worked out from the room corners.
 */
package inferno.sim.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.ITimeEstimate;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.parse2.SimpleParser;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.junit.Before;
import org.junit.Test;

import thunderheadeng.util.Pair;

/**
 * Routes over the parsed model path/path_rooms.txt: Room A reaches Room B by South directly, or
 * by North, a stair and Mid.
 */
public class PathGenTest {
	/**
	 * Body radius given to every search; a waypoint at a door jamb sits this far off it, so the
	 * jamb at (4, 1) gives the corner (4, 1.25).
	 */
	private static final double R = 0.25;

	private KB d_kb;
	private Mesh d_mesh;
	private OccAgent d_agent;

	@Before
	public void parse() throws Exception {
		SimpleParser p = new SimpleParser(getClass().getClassLoader().getResourceAsStream("path/path_rooms.txt"));
		p.run();
		d_kb = p.getKB();
		d_mesh = d_kb.getMesh();
		// The tests set this occupant's obeyOnewayDoors and canUseStairs before calling rules(),
		// so each filter is built after the change.
		d_agent = new OccAgent(d_kb, d_kb.getParams(),
				new Occupant(0, "P", 0, new OccProfileSim(), null, null, new Point3d(), 0));
	}

	private ANode node(String name) {
		for (ANode n : d_kb.getNodes())
			if (n.name.equals(name))
				return n;
		// Failing with the name makes a missing node show up in the test report instead of as a
		// later null dereference.
		throw new AssertionError(name);
	}

	private WingedEdge door(String name) {
		for (WingedEdge e : d_mesh.getEdges())
			if (e.isDoor() && e.data.node.name.equals(name))
				return e;
		throw new AssertionError(name);
	}

	private Pair<List<TriPoint>, List<TriEdge>> route(double x0, double y0, double x1, double y1,
			Predicate<PathChange> filter) {
		Point3d to = new Point3d(x1, y1, 0);
		// The start is given only as a point, and Double.MAX_VALUE puts no limit on the route's
		// length.
		return PathGen.getPath(d_mesh, null, null, null, new Point3d(x0, y0, 0),
				new PathGen.PointGoal(new TriPoint(d_mesh.getTri(to), to)), R, Double.MAX_VALUE, filter);
	}

	private static List<String> doors(Pair<List<TriPoint>, List<TriEdge>> path) {
		List<String> names = new ArrayList<>();
		// path.v2 holds every triangle edge crossed; only door edges are kept, in the order they
		// are crossed.
		for (TriEdge te : path.v2)
			if (te.edge.isDoor())
				names.add(te.edge.data.node.name);
		return names;
	}

	private Predicate<PathChange> rules() {
		return d_agent.generatePathFilter(d_kb, null, null, null);
	}

	@Test
	public void shortestRouteRoundsTheDoorJamb() {
		Pair<List<TriPoint>, List<TriEdge>> path = route(2, 0.5, 6, 0.5, rules());
		assertEquals(List.of("South"), doors(path));
		// start, then the jamb at (4, 1) kept clear by the radius; the goal is not included
		assertEquals(2, path.v1.size());
		// From (2, 0.5) toward (6, 0.5) the route bends round the jamb at (4, 1), moved up by R to
		// (4, 1.25).
		assertEquals(0, path.v1.get(1).p.distance(new Point3d(4, 1 + R, 0)), 1e-9);
		double len = PathGen.length(path.v1) + path.v1.get(1).p.distance(new Point3d(6, 0.5, 0));
		// The goal is not in v1, so its leg is added at 392; each leg runs 2 across and 0.75 up or
		// down, giving 2 * sqrt(4.5625), about 4.272.
		assertEquals(2 * Math.sqrt(4 + 0.75 * 0.75), len, 1e-9);
		// Adding and clearing show that both returned lists can be modified.
		path.v1.add(path.v1.get(0)); // modifiable
		path.v2.clear();
	}

	@Test
	public void edgeGoalEndsOnTheDoor() {
		WingedEdge south = door("South");
		Point3d start = new Point3d(1, 5.5, 0);
		PathGen.IAStarResult res = PathGen.getPathAStarDetailed(d_mesh, d_mesh.getTri(start), null, null, start,
				new PathGen.EdgeGoal(south), R, Double.MAX_VALUE, rules());
		// The detailed search must succeed before its result is cast and turned into a path.
		assertTrue(res instanceof PathGen.AStarSuccess);
		Pair<List<TriPoint>, List<TriEdge>> path = PathGen.getPath(d_mesh, d_mesh.getTri(start), start,
				new PathGen.EdgeGoal(south), R, (PathGen.AStarSuccess) res);
		TriEdge last = path.v2.get(path.v2.size() - 1);
		// The route ends on South itself, and the triangle recorded with that crossing lies in
		// Room B.
		assertTrue(last.edge == south && last.tri.node == node("Room B"));
		// straight to the upper end of the door, kept the radius off the jamb at (4, 2)
		assertEquals(0, path.v1.get(path.v1.size() - 1).p.distance(new Point3d(4, 2 - R, 0)), 1e-9);
	}

	@Test
	public void closedDoorTakesTheOtherRouteOrFails() {
		// A door closed FOREVER is left out of every search, so the route falls back to the North,
		// stair and Mid detour.
		node("South").setClosed(ITimeEstimate.FOREVER);
		assertEquals(List.of("North", "Mid"), doors(route(2, 0.5, 6, 0.5, rules())));
		node("North").setClosed(ITimeEstimate.FOREVER);
		// With both doors closed no route exists, and getPath returns null rather than an empty
		// path.
		assertNull(route(2, 0.5, 6, 0.5, rules()));
		Point3d start = new Point3d(2, 0.5, 0);
		// The detailed search reports the same dead end as an AStarFailure; here the goal TriPoint
		// is built with a null triangle.
		assertTrue(PathGen.getPathAStarDetailed(d_mesh, null, null, null, start,
				new PathGen.PointGoal(new TriPoint(null, new Point3d(6, 0.5, 0))), R, Double.MAX_VALUE,
				rules()) instanceof PathGen.AStarFailure);
	}

	@Test
	public void onewayDoorIsObeyed() {
		node("South").setDoorDir(DoorDir.POSITIVE); // only into Room A
		d_agent.getOcc().obeyOnewayDoors = true;
		// The eastward route must detour, while the westward one at 430 may still use South in its
		// allowed direction.
		assertEquals(List.of("North", "Mid"), doors(route(2, 0.5, 6, 0.5, rules())));
		assertEquals(List.of("South"), doors(route(6, 0.5, 2, 0.5, rules())));
		// the goal door too is only crossed its own way: round by North, Mid and back into Room A
		Point3d start = new Point3d(2, 0.5, 0);
		Pair<List<TriPoint>, List<TriEdge>> toSouth = PathGen.getPath(d_mesh, null, null, null, start,
				new PathGen.EdgeGoal(door("South")), R, Double.MAX_VALUE, rules());
		assertEquals(List.of("North", "Mid", "South"), doors(toSouth));
		// The last crossing lies in Room A, so South is crossed into Room A, its allowed way.
		assertEquals(node("Room A"), toSouth.v2.get(toSouth.v2.size() - 1).tri.node);
		d_agent.getOcc().obeyOnewayDoors = false;
		// With the flag off the one-way setting is ignored and the direct route returns.
		assertEquals(List.of("South"), doors(route(2, 0.5, 6, 0.5, rules())));
	}

	@Test
	public void noStairsOccupantAvoidsTheStair() {
		d_agent.getOcc().canUseStairs = true;
		Pair<List<TriPoint>, List<TriEdge>> path = route(1, 5.5, 7, 2, rules());
		assertEquals(List.of("North", "Mid"), doors(path));
		// pulled tight round the North jamb (4, 4) and the Mid jamb (6, 3)
		double len = PathGen.length(path.v1) + path.v1.get(path.v1.size() - 1).p.distance(new Point3d(7, 2, 0));
		// Waypoints are (4, 4.25) and (6.25, 3), each R off its jamb: legs from (1, 5.5) are 3 by
		// 1.25, then 2.25 by 1.25, then 0.75 by 1 to the goal (7, 2).
		assertEquals(Math.hypot(3, 1.25) + Math.hypot(2.25, 1.25) + Math.hypot(0.75, 1), len, 1e-9);
		d_agent.getOcc().canUseStairs = false;
		// Barred from the stair, the occupant takes South instead.
		assertEquals(List.of("South"), doors(route(1, 5.5, 7, 2, rules())));
	}

	@Test
	public void maxDistCutsTheSearch() {
		Point3d start = new Point3d(2, 0.5, 0);
		// The straight line is exactly 4, but rounding the jamb makes the route about 4.27, so a
		// limit of 4.0 leaves no route and null comes back.
		assertNull(PathGen.getPathAStar(d_mesh, null, null, null, start,
				new PathGen.PointGoal(new TriPoint(null, new Point3d(6, 0.5, 0))), R, 4.0, rules()));
	}

	/** From a point on an inner edge (the spoke from (2, 3) to (4, 0)) a goal in plain view is walked to straight. */
	@Test
	public void startOnInnerEdgeGoesStraight() {
		// Only the start is in v1, so no corner lies between the start and the goal.
		assertEquals(1, route(3, 1.5, 0.5, 3, rules()).v1.size());
	}

	/** A corner kept clear of a wall vertex (inside corner (3, 1) of an L corridor) lies in its own triangle. */
	@Test
	public void cornerKeptClearLiesInItsTriangle() throws Exception {
		// An L corridor: vertices run (0,0), (4,0), (4,4), (3,4), (3,1), (0,1), cut into four
		// triangles, with the exit on the edge from (4,4) to (3,4); (3,1) is the inside corner.
		String l = "[version]\n7\n[nodes]\n0: Hall room -1\n1: Exit door -1\n[doors]\n0: 1 1.0 0 - - -\n[verts]\n"
				+ "0: 0 0 0\n1: 4 0 0\n2: 4 4 0\n3: 3 4 0\n4: 3 1 0\n5: 0 1 0\n[navmesh]\n0: 0 open 0 1 4\n"
				+ "1: 0 open 0 4 5\n2: 0 open 1 2 4\n3: 0 open 2 3 4\n[edges]\n0: exit_door 1 2 3\n";
		SimpleParser p = new SimpleParser(new ByteArrayInputStream(l.getBytes(StandardCharsets.UTF_8)));
		p.run();
		Mesh mesh = p.getKB().getMesh();
		Point3d to = new Point3d(3.5, 3.5, 0);
		List<TriPoint> wps = PathGen.getPath(mesh, null, null, null, new Point3d(0.5, 0.5, 0),
				new PathGen.PointGoal(new TriPoint(mesh.getTri(to), to)), R, Double.MAX_VALUE, pc -> true).v1;
		assertEquals(2, wps.size());
		// The corner waypoint is pushed past x = 3 by the clearance, and the triangle stored with
		// it must contain that moved point exactly.
		assertTrue(wps.get(1).p.x > 3 && wps.get(1).tri.containsExact(wps.get(1).p));
	}
}
