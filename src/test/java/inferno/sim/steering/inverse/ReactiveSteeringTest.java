package inferno.sim.steering.inverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.sim.OccAgent;
import inferno.sim.SimStepper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import thunderheadeng.util.Filters;

/**
 * Reactive steering (NavigateMesh, locally quickest doors, cycle breaker) on stepped runs.
 */
public class ReactiveSteeringTest {

	/** The example, switched to reactive steering: every occupant walks out. */
	@Test
	public void exampleEvacuates() throws Exception {
		SimStepper s = SimStepper.parseText(SimStepper.text("examples/two_rooms.txt")
				.replace("reactive_steering false", "reactive_steering true"));
		s.start();
		s.runUntilDone(120);
		assertAllExited(s, 3);
	}

	/** Two pairs walking toward each other through a corridor pass; no two bodies ever overlap. */
	@Test
	public void counterflowPassesWithoutOverlap() throws Exception {
		SimStepper s = SimStepper.parse("reactive/reactive_corridor.txt");
		s.start();
		while (s.t() < 60 && !s.kb.getActiveAgents().isEmpty()) {
			s.step();
			List<OccAgent> a = new ArrayList<>(s.kb.getActiveAgents());
			for (int i = 0; i < a.size(); i++)
				for (int j = i + 1; j < a.size(); j++)
					assertTrue("overlap at t=" + s.t(), InvSteerUtil.dist2d(a.get(i).getPos(), a.get(j).getPos())
							>= a.get(i).getRadius() + a.get(j).getRadius() - 1e-3);
		}
		assertAllExited(s, 4);
	}

	/** A crowd at the nearer of two exits: some occupants take the farther one. */
	@Test
	public void crowdSplitsOverTwoExits() throws Exception {
		SimStepper s = SimStepper.parse("reactive/reactive_two_exits.txt");
		s.start();
		s.runUntilDone(120);
		assertAllExited(s, 16);
		List<ANode> nodes = s.kb.getNodes();
		// Node indices 1 and 2 are the west and east exits, in the model file's order.
		int west = nodes.get(1).getExitedVia(), east = nodes.get(2).getExitedVia();
		assertEquals(16, west + east);
		// Both exits must be used, and the nearer west exit must still take the larger share.
		assertTrue("west " + west + ", east " + east, east > 0 && west > east);
	}

	/** Two occupants meet head on in a doorway too narrow to pass; the cycle breaker lets one through. */
	@Test
	public void doorwayDeadlockIsBroken() throws Exception {
		SimStepper s = SimStepper.parse("reactive/reactive_doorway.txt");
		s.start();
		boolean broken = false;
		while (s.t() < 60 && !s.kb.getActiveAgents().isEmpty()) {
			s.step();
			for (OccAgent a : s.kb.getActiveAgents())
				broken |= s.kb.getCycleBreaker().isCycleBreaker(a);
		}
		assertTrue(broken);
		assertAllExited(s, 2);
	}

	/**
	 * Reactive copies of behaviour/doors.txt (without Late) and assist.txt (the chair alone): the
	 * seekers do not look past a blocked triangle, and a body as wide as the exit still heads out.
	 */
	@Test
	public void blockageAndWideBodyDoNotStall() throws Exception {
		SimStepper s = SimStepper.parse("reactive/reactive_stall_blockage.txt");
		s.start();
		s.runUntilDone(60);
		assertAllExited(s, 4);
		s = SimStepper.parse("reactive/reactive_stall_chair.txt");
		s.start();
		s.runUntilDone(60);
		assertAllExited(s, 1);
	}

	/**
	 * A body walking along a blocked triangle's edge and round its corner keeps most of its speed
	 * (about 3.8 m at 1.19 m/s): it neither stops at the wall nor drops the corner out of sight.
	 */
	@Test
	public void bodyBesideWallKeepsItsSpeed() throws Exception {
		SimStepper s = SimStepper.parse("reactive/reactive_wall_corner.txt");
		s.start();
		// 6 s at 1.19 m/s covers about 7.1 m, so the 3.8 m walk passes only if little speed is
		// lost.
		s.runUntilDone(6);
		assertAllExited(s, 1);
	}

	/**
	 * The corridor above narrowed to 1.2 m, with collisions: the pairs jam, and the agent the cycle
	 * breaker names pushes through once its raised priority alone does not get it on.
	 */
	@Test
	public void narrowCounterflowJamIsBroken() throws Exception {
		SimStepper s = SimStepper.parseText(SimStepper.text("reactive/reactive_corridor.txt")
				.replace(" 3 0\n", " 1.2 0\n").replace("3.0", "1.2")
				.replace("true", "true\nhandle_collisions true")
				.replace("1.5 1.1", "1.5 0.3").replace("1.5 1.9", "1.5 0.9")
				.replace("10.5 1.1", "10.2 0.45").replace("10.5 1.9", "11.0 0.85"));
		s.start();
		s.runUntilDone(60);
		assertAllExited(s, 4);
	}

	/**
	 * A body rounding the inside corner of an L corridor stays less than 5 cm into the walls: it
	 * keeps to the corner point while that gives it the clearer view on, and a step that leaves it
	 * in a wall costs the most.
	 */
	@Test
	public void bodyRoundingCornerKeepsOffWalls() throws Exception {
		SimStepper s = SimStepper.parse("reactive/reactive_l_corner.txt");
		s.start();
		double deepest = 0;
		while (s.t() < 30 && !s.kb.getActiveAgents().isEmpty()) {
			s.step();
			for (OccAgent a : s.kb.getActiveAgents())
				for (Mesh.EdgeDist ed : s.kb.getMesh().getCloseBoundaries(a.getOcc().tri, a.getPos(),
						a.getOcc().curNode, a.getRadius(), Filters.acceptAll()))
					deepest = Math.max(deepest, a.getRadius() - Math.sqrt(ed.distSq));
		}
		assertAllExited(s, 1);
		assertTrue("deepest " + deepest, deepest < 0.05);
	}

	private static void assertAllExited(SimStepper s, int n) {
		assertTrue("still in at t=" + s.t(), s.kb.getActiveAgents().isEmpty());
		int exited = 0;
		for (OccAgent a : s.kb.getAllAgentsEver())
			if (a.isDone() && a.getOcc().tFinished > 0)
				exited++;
		assertEquals(n, exited);
	}
}
