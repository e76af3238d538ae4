package inferno.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.Tri;
import inferno.sim.steering.SteerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;

/**
 * OccAgent in the SFPE mode (reactive_steering false), stepped behind the licence by SimStepper.
 */
public class OccAgentTest
{
	/**
	 * A missing node fails with its name as the message.
	 */
	private static ANode node(KB kb, String name)
	{
		for (ANode n : kb.getNodes())
			if (n.name.equals(name))
				return n;
		throw new AssertionError(name);
	}

	/**
	 * A door's usage is the sum of both directions.
	 */
	private static int usage(ANode door)
	{
		return door.doorQueue.getUsage(DoorDir.POSITIVE).get() + door.doorQueue.getUsage(DoorDir.NEGATIVE).get();
	}

	/** The example empties through its exit; an agent that may not move stays put meanwhile. */
	@Test
	public void exampleEmptiesThroughExit() throws Exception
	{
		SimStepper s = SimStepper.parse("examples/two_rooms.txt");
		s.start();
		// Copied so the loops below see every agent whatever later happens to the KB's own list.
		List<OccAgent> agents = new ArrayList<>(s.kb.getAgents());
		OccAgent held = agents.get(0);
		Point3d start = new Point3d(held.getPos());
		held.setCanMove(false);
		// 600 steps: the held agent must keep exactly its start position and zero distance.
		for (int i = 0; i < 600; i++)
			s.step();
		assertEquals(start, held.getPos());
		assertFalse(held.isDone());
		assertEquals(0, held.getOcc().totalDistanceMeters, 0);

		held.setCanMove(true);
		s.runUntilDone(120);
		ANode exit = node(s.kb, "Exit");
		for (OccAgent a : agents) {
			assertTrue(a.getName(), a.isDone());
			assertTrue(a.getName(), a.getOcc().tFinished <= s.t());
			// Finished occupants belong to no node.
			assertEquals(null, a.getOcc().curNode);
			assertTrue(s.kb.getPredefTag(PredefTag.EXITED).isTagged(a));
		}
		// Each agent passes Door A and the exit exactly once.
		assertEquals(agents.size(), usage(node(s.kb, "Door A")));
		assertEquals(agents.size(), usage(exit));
		assertEquals(agents.size(), exit.getExitedVia());
		assertEquals(0, node(s.kb, "Room A").getNumOccupants());
	}

	/** A KB written mid-run and read back keeps each agent's goal and steering, and the run finishes. */
	@Test
	public void serializedRunGoesOn() throws Exception
	{
		SimStepper s = SimStepper.parse("examples/two_rooms.txt");
		s.start();
		for (int i = 0; i < 80; i++)
			s.step();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// Java serialization of the whole KB; goal, steering and path state must survive it
			// for the run to finish.
			out.writeObject(s.kb);
		}
		KB kb;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			kb = (KB) in.readObject();
		}
		OccAgent a = kb.getAgents().get(0);
		assertTrue(a.getCurrentGoalInstance(kb) != null && a.getLastSteer() != null && a.getPathFollow() != null);
		SimStepper s2 = new SimStepper(kb);
		s2.runUntilDone(120);
		// getAllAgentsEver includes agents that have already finished.
		for (OccAgent b : kb.getAllAgentsEver())
			assertTrue(b.isDone());
	}

	/** Alone, an occupant's exit time is its route length over its speed, plus part of its acceleration time. */
	@Test
	public void loneOccupantExitTime() throws Exception
	{
		SimStepper s = SimStepper.parse("examples/two_rooms.txt");
		OccAgent lone = s.kb.getAgents().get(2);
		List<OccAgent> others = new ArrayList<>(s.kb.getAgents());
		others.remove(lone);
		// The other agents are invalidated before start, so the lone one meets no one.
		s.kb.invalidateAgents(others);
		s.start();
		s.runUntilDone(60);
		Occupant occ = lone.getOcc();
		assertTrue(lone.isDone());
		double route = occ.totalDistanceMeters;
		// Route 8.0 − 2.5 = 5.5 m, within 1 cm.
		assertEquals(8.0 - 2.5, route, 0.01);
		double ideal = route / occ.maxVel;
		// The time to top speed bounds the delay against cruising at maxVel the whole way.
		double accelTime = 1 / occ.accelFactor;
		assertTrue(occ.tFinished + " vs " + ideal, occ.tFinished >= ideal);
		assertTrue(occ.tFinished + " vs " + ideal, occ.tFinished <= ideal + accelTime);
	}

	/** A door of 0.5 persons/s lets the six occupants of the room through 2 s apart. */
	@Test
	public void lowFlowDoorQueue() throws Exception
	{
		SimStepper s = SimStepper.parse("agents/agents_queue.txt");
		s.start();
		ANode door = node(s.kb, "Door A");
		// By 3 s the occupants have reached the door and a queue has formed.
		while (s.t() < 3)
			s.step();
		int queued = door.doorQueue.size();
		assertTrue(queued > 0);
		assertEquals("the queue stands in the door node", queued, door.getNumOccupants());
		s.runUntilDone(120);
		List<Double> exits = new ArrayList<>();
		for (OccAgent a : s.kb.getAllAgentsEver())
			exits.add(a.getOcc().tFinished);
		exits.sort(null);
		int n = exits.size();
		assertEquals(6, n);
		assertEquals(n, usage(door));
		double span = door.getTimeLastPersonExited() - door.getTimeFirstPersonEntered();
		// Six occupants at 0.5 persons/s: 5 gaps of 2 s give a 10 s span, ±0.05 s.
		assertEquals((n - 1) / 0.5, span, 0.05);
		assertTrue(exits.get(n - 1) - exits.get(0) >= (n - 1) / 0.5 - 0.05);
	}

	/**
	 * The cylinder search takes a box as inside only with all four corners in the circle (the box's
	 * min and max corners alone may be in while another is out); a standing occupant is predicted
	 * where it stands.
	 */
	@Test
	public void searchAndPredictionRules() throws Exception
	{
		AABox box = new AABox(new Point3d(0, 0, 0), new Point3d(1, 1, 1));
		// Corners (0,0), (1,0) and (1,1) lie within 1.1 of (1,0) but (0,1) is √2 ≈ 1.41 away, so
		// the box only intersects.
		assertEquals(Containment.INTERSECTS, OccLocator.testCyl(new Point3d(1, 0, 0), 1.1, -1, 2).test(box));
		// Every corner is √0.5 ≈ 0.71 from (0.5,0.5), inside radius 1.0.
		assertEquals(Containment.INSIDE, OccLocator.testCyl(new Point3d(0.5, 0.5, 0), 1.0, -1, 2).test(box));

		SimStepper s = SimStepper.parse("examples/two_rooms.txt");
		OccAgent standing = s.kb.getAgents().get(0);
		// Taken before start, while the agent has no velocity.
		assertEquals(standing.getPos(), SteerUtil.getPredPoint(standing, 2.0));
	}

	/**
	 * With handle_collisions a step that would overlap another occupant is not taken: it slides
	 * along that body, so occupants meeting at an angle before the door do not hold each other up.
	 */
	@Test
	public void collisionsKeepBodiesApart() throws Exception
	{
		// Each replace must match the file text exactly, or that occupant keeps its old position.
		SimStepper s = SimStepper.parseText(SimStepper.text("agents/agents_queue.txt")
				.replace("[param]", "[param]\nhandle_collisions true")
				.replace("1 0.5 0", "3.2 1.2 0").replace("1 1.5 0", "3.3 2.7 0").replace("1 2.5 0", "2.5 2 0")
				.replace("1 3.5 0", "2.6 3.4 0").replace("2.5 1 0", "2.4 0.6 0").replace("2.5 3 0", "3.5 3.5 0"));
		s.start();
		double closest = Double.POSITIVE_INFINITY;
		while (s.t() < 120 && !s.kb.getActiveAgents().isEmpty()) {
			s.step();
			for (OccAgent a : s.kb.getActiveAgents())
				for (OccAgent b : s.kb.getActiveAgents())
					if (a != b)
						closest = Math.min(closest, a.getPos().distance(b.getPos()) - a.getRadius() - b.getRadius());
		}
		// Up to 1 mm of overlap is tolerated.
		assertTrue("overlap " + closest, closest > -1e-3);
		assertEquals(6, usage(node(s.kb, "Exit")));
	}

	/** On the stair (slope 0.5) the occupant moves at its stair speed, along the slope. */
	@Test
	public void stairSpeed() throws Exception
	{
		SimStepper s = SimStepper.parse("agents/agents_stair.txt");
		s.start();
		OccAgent a = s.kb.getAgents().get(0);
		Occupant occ = a.getOcc();
		double expected = occ.maxVel * occ.stairSpeed.getSpeedFraction(true).get(0.5);
		int onStair = 0;
		while (!a.isDone() && s.t() < 60) {
			s.step();
			double x = a.getPos().x;
			// Only the middle of the stair is checked, away from its ends where the speed changes;
			// e.g. x = 5 gives z = 0.5·(5 − 3) = 1.0.
			if (x > 4 && x < 6) {
				assertEquals(Tri.Terrain.STAIR, occ.tri.terrain);
				assertEquals(expected, a.getVel().length(), 1e-3);
				assertEquals(0.5 * (x - 3), a.getPos().z, 1e-6);
				onStair++;
			}
		}
		assertTrue(onStair > 10);
		// The stair speed must differ from maxVel by more than 0.1, or the speed check above could
		// not tell them apart.
		assertTrue(expected < occ.maxVel - 0.1);
		assertTrue(a.isDone());
	}

	/** A vehicle's start node counts it once when the agents are initialised (before any recount). */
	@Test
	public void vehicleCountedOnceAtStart() throws Exception
	{
		SimStepper s = SimStepper.parse("behaviour/assist.txt");
		// Path estimates are set up before the agents' init, as start would do, but nothing is
		// stepped.
		s.kb.getPathEstimates().init();
		for (OccAgent a : new ArrayList<>(s.kb.getAgents()))
			a.init(s.kb, s.param);
		ANode room = s.kb.getAgents().get(0).getOcc().curNode;
		int counted = room.getCorrespondingNumOccupants();
		room.updateOccupantCounts();
		// The recount matches the count from init only when init counted the vehicle exactly once.
		assertEquals(room.getCorrespondingNumOccupants(), counted);
	}

	/** Travel time: accelerating the whole way, or up to top speed and then cruising; stop distance. */
	@Test
	public void travelTimeRules()
	{
		// a ≈ 1.09 m/s² reaches 1.2 m/s in 1.1 s over 0.5·1.2·1.1 = 0.66 m; 0.3 m is shorter, so
		// the time is √(2·0.3/a) ≈ 0.74 s.
		double a = 1.2 / 1.1;
		assertEquals(Math.sqrt(2 * 0.3 / a), OccAgent.calcTravelTime(0, 1.2, a, 0.3), 1e-9);
		// 10 m exceeds 0.66 m: 1.1 s + 9.34 m / 1.2 m/s ≈ 8.88 s.
		assertEquals(1.1 + (10 - 0.66) / 1.2, OccAgent.calcTravelTime(0, 1.2, a, 10), 1e-9);
		// (1.2 − 0.6) / 1.2 = 0.5 s.
		assertEquals(0.5, OccAgent.calcSpeedupTime(0.6, 1.2, 1.2), 1e-12);
		// 1.2² / (2·2) = 0.36 m.
		assertEquals(0.36, OccAgent.calcStopDist(1.2, 2), 1e-12);
	}

	/** W, just through D1 (agents_two_doors.txt), queues at X and does not turn back through D1 or D2. */
	@Test
	public void noTurningBackThroughADoor() throws Exception
	{
		SimStepper s = SimStepper.parse("agents/agents_two_doors.txt");
		s.start();
		s.runUntilDone(60);
		assertEquals(1, usage(node(s.kb, "D1")));
		assertEquals(0, usage(node(s.kb, "D2")));
		assertEquals(5, node(s.kb, "X").getExitedVia());
	}
}
