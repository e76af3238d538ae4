package inferno.data2.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.sim.DoorQueue;
import inferno.sim.OccAgent;
import inferno.sim.SimStepper;
import inferno.sim.VehicleAgent;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

/**
 * Behaviour scripts, events, sources, elevators and assisted evacuation, stepped behind the licence
 * with SimStepper (models in src/test/resources/behaviour/).
 */
public class BehaviourTest
{
	private static OccAgent agent(SimStepper s, String name)
	{
		// Includes agents that have already left, so names are still found after an exit.
		for (OccAgent a : s.kb.getAllAgentsEver())
			if (a.getName().equals(name))
				return a;
		throw new AssertionError("no agent " + name);
	}

	private static ANode node(SimStepper s, String name)
	{
		for (ANode n : s.kb.getNodes())
			if (n.name.equals(name))
				return n;
		throw new AssertionError("no node " + name);
	}

	/**
	 * Goal sequencing: room, wait 5 s, exit; WAIT_UNTIL_ALL_TAGGED released by another occupant's
	 * TAG at 3 s; WAIT_COUNTER released only when the second CHANGE_COUNTER (4 s) crosses 2;
	 * SET_PROP applied when its step runs, not when it begins; the set_speed_mod event halves the
	 * walker's speed in the corridor.
	 */
	@Test
	public void scriptSteps() throws Exception
	{
		SimStepper s = SimStepper.parse("behaviour/script.txt");
		s.start();
		List<OccAgent> ags = Arrays.asList(agent(s, "Walker"), agent(s, "Waiter"), agent(s, "CWait"));
		// time at which each agent's goal index first reached k
		double[][] at = new double[3][4];
		for (double[] row : at)
			Arrays.fill(row, Double.NaN);
		float maxVelAtSetProp = Float.NaN;
		// The 30 s limit ends the loop if the walker never leaves.
		while (s.t() < 30 && !ags.get(0).isDone()) {
			s.step();
			for (int i = 0; i < 3; ++i) {
				int ix = ags.get(i).getGoalIx();
				if (Double.isNaN(at[i][ix])) {
					at[i][ix] = s.t();
					// Reads the Waiter's speed in the step its goal index first reaches 1, to show
					// SET_PROP has not yet taken effect.
					if (i == 1 && ix == 1)
						maxVelAtSetProp = ags.get(1).getOcc().maxVel;
				}
			}
		}
		double dt = s.dt;
		OccAgent walker = ags.get(0);
		assertTrue("walker left", walker.isDone());
		assertTrue("reached the corridor", at[0][1] > 1 && at[0][1] < 5);
		// Goal changes are only seen at step ends, so tolerances are a few dt.
		assertEquals("waited 5 s", at[0][1] + 5, at[0][2], 2 * dt);
		// 4 m of corridor at half of 1.19 m/s (about 3.5 s at full speed)
		assertTrue("exited after waiting, slowed in the corridor", walker.getOcc().tFinished > at[0][2] + 6);

		assertEquals("released by the tag", 3.0, at[1][1], 3 * dt);
		assertTrue("SET_PROP not applied before its step", maxVelAtSetProp != 0.5f);
		assertEquals(0.5f, ags.get(1).getOcc().maxVel, 1e-6);

		assertEquals("released when the counter reaches 2", 4.0, at[2][1], 4 * dt);
	}

	/** One step; then no active agent may stand on a blocked triangle. */
	private static void stepOffBlocked(SimStepper s)
	{
		s.step();
		for (OccAgent a : s.kb.getActiveAgents())
			assertEquals("kept off the blocked triangle", 0, a.getOcc().tri.blockCount);
	}

	/**
	 * Door events and an occupant source: close_door East at 2 s sends Late (starting at 3 s near
	 * East) out by West; the source at East releases 1 occupant/s for 4 s, and they do not go back
	 * out through the door they start at; the add_blockage event at 3.2 s keeps everyone off its
	 * triangle (between Late, already walking, and West), so they go round it.
	 */
	@Test
	public void doorEventsAndSource() throws Exception
	{
		SimStepper s = SimStepper.parse("behaviour/doors.txt");
		s.start();
		int fixed = s.kb.getAllAgentsEver().size();
		// The 1e-9 keeps rounding in the summed time from adding or dropping a step.
		while (s.t() < 2.0 - 1e-9)
			s.step();
		// Releases at 1 s and 2 s.
		assertEquals("released at 1/s by 2 s", 2, s.kb.getAllAgentsEver().size() - fixed);
		// Runs until no agent is active and the source has finished, capped at 60 s.
		while (s.t() <= 60 && !(s.kb.getActiveAgents().isEmpty() && s.kb.checkOccSourcesFinished()))
			stepOffBlocked(s);
		assertEquals("released until the flow ends", 4, s.kb.getAllAgentsEver().size() - fixed);
		assertTrue(s.kb.getActiveAgents().isEmpty());
		assertEquals(0, node(s, "East").getExitedVia());
		// 1 for Late plus the 4 released occupants.
		assertEquals("Late and the released occupants", 5, node(s, "West").getExitedVia());
		assertEquals("Top in effect", 1, s.kb.getMesh().getTris()[5].blockCount);
	}

	/** GOTO ELEVATOR: two occupants of the upper floor ride the car down and leave by the exit. */
	@Test
	public void elevatorCarriesDown() throws Exception
	{
		SimStepper s = SimStepper.parse("behaviour/elevator.txt");
		s.start();
		ANode carD = node(s, "Car D");
		OccAgent a = agent(s, "A");
		boolean inDischargeCar = false;
		while (s.t() < 120 && !s.kb.getActiveAgents().isEmpty()) {
			s.step();
			// |= records whether A stood in the car at any step.
			inDischargeCar |= a.getOcc().curNode == carD;
		}
		assertTrue("discharged at the ground floor", inDischargeCar);
		assertEquals(2, node(s, "Exit").getExitedVia());
	}

	/** Of two unlinked cars called to its floor at once, the occupant rides the one beside it. */
	@Test
	public void elevatorNearestCar() throws Exception
	{
		SimStepper s = SimStepper.parse("behaviour/elevator_two.txt");
		s.start();
		OccAgent a = agent(s, "A");
		ANode car1 = node(s, "Car D1");
		boolean inCar1 = false;
		while (s.t() < 120 && !s.kb.getActiveAgents().isEmpty()) {
			s.step();
			inCar1 |= a.getOcc().curNode == car1;
		}
		assertTrue("rode car 1 down", inCar1);
		assertEquals(1, node(s, "Exit").getExitedVia());
	}

	/**
	 * An assistant attaches to the wheelchair user (who cannot move alone), pushes it out, is released
	 * and leaves too; while attached it is carried at its slot behind the chair.
	 */
	@Test
	public void assistedEvacuation() throws Exception
	{
		SimStepper s = SimStepper.parse("behaviour/assist.txt");
		s.start();
		VehicleAgent chair = (VehicleAgent)agent(s, "Chair");
		OccAgent helper = agent(s, "Helper");
		ANode corridor = node(s, "Corridor");
		// the slot is 0.8 m behind the chair; it trails its target by up to ~0.25 m at the door
		double slotDist = chair.getBody().getStaticAttachedAgentsPositions().get(0).distance(new Point3d());
		boolean pushedThroughDoor = false;
		while (s.t() < 120 && !s.kb.getActiveAgents().isEmpty()) {
			s.step();
			if (chair.isAttached(helper))
				assertEquals("helper at its slot at " + s.t(), slotDist, helper.getPos().distance(chair.getPos()), 0.3);
			if (chair.getOcc().curNode == corridor && !pushedThroughDoor) {
				pushedThroughDoor = true;
				// Checked only on the chair's first step in the corridor.
				assertEquals("still pushed into the corridor", 1, chair.getAttachedAgentsCount());
			}
		}
		assertTrue(pushedThroughDoor);
		assertTrue("let go at the end", !helper.getOcc().isPassive);
		assertTrue("chair left by the exit", chair.isDone() && !Double.isNaN(chair.getOcc().tFinished));
		assertTrue(helper.isDone());
		assertEquals(2, node(s, "Exit").getExitedVia());
	}

	/**
	 * A formation with an empty slot (one helper on a chair of two slots): once its members have
	 * crossed a door, as OccAgent reports each crossing, the door is no longer a free pass.
	 */
	@Test
	public void formationWithAnEmptySlotEndsItsFreePass() throws Exception
	{
		SimStepper s = SimStepper.parseText(SimStepper.text("behaviour/assist_pair.txt")
				.replaceAll("2: \\{\"name\":\"Helper2.*\n", ""));
		s.start();
		VehicleAgent chair = (VehicleAgent)agent(s, "Chair");
		OccAgent helper = agent(s, "Helper");
		while (s.t() < 30 && !chair.isAttached(helper))
			s.step();
		assertEquals("one of two slots taken", 1, chair.getAttachedAgentsCount());
		DoorQueue doorA = node(s, "Door A").doorQueue;
		// The chair reports only itself; the pass must hold while the helper has not yet crossed.
		chair.formationCrossingDoor(doorA, chair, DoorDir.POSITIVE);
		assertTrue("a free pass while the helper is behind", chair.isFreePassDoor(doorA));
		chair.formationCrossingDoor(doorA, helper, DoorDir.POSITIVE);
		assertFalse("all members crossed", chair.isFreePassDoor(doorA));
	}

	/**
	 * A helper that starts within attach distance of its slot (its steering still the idle one of
	 * the step before it took the chair on) attaches and pushes the chair out.
	 */
	@Test
	public void helperStartingNearAttaches() throws Exception
	{
		SimStepper s = SimStepper.parseText(SimStepper.text("behaviour/assist.txt")
				.replace("\"loc\":\"1 1 0\"", "\"loc\":\"1 3 0\""));
		s.start();
		VehicleAgent chair = (VehicleAgent)agent(s, "Chair");
		boolean attached = false;
		while (s.t() < 60 && !s.kb.getActiveAgents().isEmpty()) {
			s.step();
			attached |= chair.isAttached(agent(s, "Helper"));
		}
		assertTrue(attached);
		assertEquals(2, node(s, "Exit").getExitedVia());
	}

	/**
	 * Two helpers reach a flow-rate door in one step and queue there; the queue releases them with
	 * their formation, and both follow the chair out.
	 */
	@Test
	public void helperPairCrossesFlowDoor() throws Exception
	{
		SimStepper s = SimStepper.parse("behaviour/assist_pair.txt");
		s.start();
		while (s.t() < 60 && !s.kb.getActiveAgents().isEmpty())
			s.step();
		assertEquals("the chair and both helpers", 3, node(s, "Exit").getExitedVia());
	}

	/**
	 * A helper at the front slot is carried across the door ahead of the chair, also while the slow
	 * door is busy with a walker: the chair does not drive over it.
	 */
	@Test
	public void frontHelperKeepsItsSlotAtADoor() throws Exception
	{
		SimStepper s = SimStepper.parseText(SimStepper.text("behaviour/assist.txt")
				.replace("Positions=1 -0.8", "Positions=1 0.8").replace("0 0 1 - -", "0 0 1 0.25 -")
				.replace("[occu", "2: {\"name\":\"Out\",\"script\":\"GOTO EXIT any\"}\n[occu")
				+ "2: {\"name\":\"W\",\"profile\":0,\"behavior\":2,\"loc\":\"3.5 3.5 0\",\"rseed\":3,"
				+ "\"OccProfile.REAC_TIME\":0.0,\"OccProfile.DIST_TRAVELLED_DOUBLE_DIST\":0.02}\n");
		s.start();
		VehicleAgent chair = (VehicleAgent)agent(s, "Chair");
		OccAgent helper = agent(s, "Helper");
		while (s.t() < 120 && !s.kb.getActiveAgents().isEmpty()) {
			s.step();
			if (chair.isAttached(helper))
				assertEquals("helper at its slot at " + s.t(), 0.8, helper.getPos().distance(chair.getPos()), 0.3);
		}
		assertEquals(3, node(s, "Exit").getExitedVia());
	}

	/** KB.addControlledAgent: the agent goes where its controls send it, and stands when stopped. */
	@Test
	public void controlledAgentMoves() throws Exception
	{
		SimStepper s = SimStepper.parse("behaviour/elevator.txt");
		s.start();
		// Added after start, so the agent is not part of the parsed model.
		OccAgent c = s.kb.addControlledAgent("C", null, new Point3d(1, 1, 0), 0.25, 1.0, new Vector3d(1, 0, 0));
		s.step();
		ControlledOccGoal.Controls controls = (ControlledOccGoal.Controls)c.getSteeringBehavior();
		controls.set(new Vector3d(0, 1, 0), 0.5);
		while (s.t() < 2.0 - 1e-9)
			s.step();
		assertEquals(1.0, c.getPos().x, 1e-6);
		// About 1.9 s at 0.5 m/s from y = 1 gives roughly 1.95.
		assertEquals("moved north at the speed given", 1.95, c.getPos().y, 0.1);
		double y = c.getPos().y;
		controls.set(new Vector3d(0, 1, 0), 0.0);
		while (s.t() < 4.0 - 1e-9)
			s.step();
		assertEquals("stopped", y, c.getPos().y, 0.2);
		assertEquals("Ground", c.getOcc().curNode.name);
	}

	/** GOTO OCCUPANT in the SFPE mode: Tagger follows the Walker into the corridor and leaves. */
	@Test
	public void followerFollowsIntoTheCorridor() throws Exception
	{
		SimStepper s = SimStepper.parseText(SimStepper.text("behaviour/script.txt")
				.replace("WAIT 3; TAG (T); WAIT 100", "GOTO OCCUPANT 0 1.0; WAIT 1; GOTO EXIT any"));
		s.start();
		OccAgent follower = agent(s, "Tagger");
		while (s.t() < 30 && !follower.isDone())
			s.step();
		assertTrue(follower.isDone());
	}
}
