package inferno.sim.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.SimStepper;
import inferno.sim.steering.ITpSource;

import java.util.List;
import java.util.concurrent.Future;

import javax.vecmath.Point3d;

import org.junit.Before;
import org.junit.Test;

import thunderheadeng.util.Filters;

/**
 * Estimates on the parsed model path/path_rooms.txt (see PathGenTest), with three occupants in
 * Room A who leave by the exit of Room B.
 */
public class EstimateTest {
	private SimStepper d_sim;
	private KB d_kb;
	private Mesh d_mesh;
	private Estimate d_est;

	@Before
	public void parse() throws Exception {
		d_sim = SimStepper.parse("path/path_rooms.txt");
		d_kb = d_sim.kb;
		d_mesh = d_kb.getMesh();
		d_est = d_kb.getPathEstimates();
	}

	private WingedEdge door(String name) {
		for (WingedEdge e : d_mesh.getEdges())
			if (e.isDoor() && e.data.node.name.equals(name))
				return e;
		throw new AssertionError(name);
	}

	private ANode roomA() {
		// Room A is the room on South's t1 side.
		return door("South").t1.node;
	}

	@Test
	public void nearerDoorRanksFirst() {
		d_est.init();
		// South (4, 1.5) to the exit's upper end (8, 1.5); North goes round by the stair and Mid
		assertEquals(4.0, d_est.getDoorToExitDistance(door("South")), 1e-9);
		assertTrue(d_est.getDoorToExitDistance(door("North")) > 4.5);
		TriPoint loc = new TriPoint(d_mesh.getTri(new Point3d(1, 1.5, 0)), new Point3d(1, 1.5, 0));
		double toSouth = d_est.getDistanceField(d_kb, roomA(), door("South")).getValue(loc).length();
		double toNorth = d_est.getDistanceField(d_kb, roomA(), door("North")).getValue(loc).length();
		assertTrue(toSouth + " < " + toNorth, toSouth < toNorth);
	}

	@Test
	public void workersReallyPauseAndResume() throws Exception {
		Point3d p = new Point3d(7, 1.5, 0);
		ITpSource target = new ITpSource.ConstTpSource(new TriPoint(d_mesh.getTri(p), p));
		// Pausing before submitting keeps the worker from finishing viaSouth before the isDone
		// check.
		d_est.pauseWorkers();
		Future<Estimate.DoorToGoalValue> viaSouth = d_est.doorToPointDistance(d_mesh, door("South"), target,
				roomA(), Filters.acceptAll());
		// Gives a worker that was not really paused time to finish, so the assertFalse below would
		// catch it.
		Thread.sleep(300);
		assertFalse(viaSouth.isDone());
		// a caller that needs a value while the workers are paused computes it itself
		Estimate.DoorToGoalValue viaNorth = d_est.doorToPointDistance(d_mesh, door("North"), target,
				roomA(), Filters.acceptAll()).get();
		boolean crossesMid = false;
		for (TriEdge te : viaNorth.path)
			crossesMid |= te.edge == door("Mid");
		assertTrue(crossesMid && viaNorth.path.get(0).edge == door("North"));
		d_est.resumeWorkers();
		// Waits at most 100 × 50 ms = 5 s for the resumed workers.
		for (int i = 0; i < 100 && !viaSouth.isDone(); ++i)
			Thread.sleep(50);
		assertTrue(viaSouth.isDone());
		// From South at (4, 1.5) to the target at (7, 1.5) is 3.
		assertEquals(3.0, viaSouth.get().dist, 1e-9);
		assertTrue(viaNorth.dist > viaSouth.get().dist);
	}

	@Test
	public void routesGoOnBeyondTheDoor() throws Exception {
		WingedEdge south = door("South");
		ANode roomB = south.t2.node;
		// entering the goal room at once still names the edge after the door
		Estimate.DoorToGoalValue in = d_est.doorToRoomsDistance(d_mesh, south, List.of(roomB), roomA(),
				Filters.acceptAll()).get();
		// Zero because South opens straight into Room B.
		assertEquals(0, in.dist, 0);
		assertTrue(Mesh.getSharedTri(south, in.getFirstEdge(south).edge) != null);
		// seen from Room B, South leads into Room A and may not turn back: the exit is reached
		// by North, the stair and Mid
		Estimate.DoorToGoalValue back = d_est.doorToExitDistance(d_mesh, south, null, roomB,
				Filters.acceptAll()).get();
		assertTrue(back.dist > 7);
	}

	@Test
	public void queueCountsTheAgentsHeadingToADoor() {
		d_sim.start();
		for (int i = 0; i < 10; ++i)
			d_sim.step();
		// Called directly because the stepper only updates the queues on their own interval.
		d_est.updateDoorQueues();
		// NEGATIVE crosses South into its second room, Room B
		DoorQueueEstimate.OccQueue q = d_est.getQueue(door("South")).getQueue(DoorDir.NEGATIVE);
		assertEquals(3, q.size());
		assertTrue(q.get(0).dist <= q.get(1).dist && q.get(1).dist <= q.get(2).dist);
		assertEquals(1, q.getQueuePosition(q.get(1).occ, 0));
		// an agent not in the queue gets -(insertion point)-1 for its distance
		OccAgent other = new OccAgent(d_kb, d_kb.getParams(), d_kb.getOccs().get(0));
		// Halfway between the first two distances, the insertion point is 1, so the result is
		// -(1)-1 = -2.
		assertEquals(-2, q.getQueuePosition(other, (q.get(0).dist + q.get(1).dist) / 2));
		assertEquals(0, d_est.getQueue(door("South")).getQueue(DoorDir.POSITIVE).size());
		// past South no one turns back through it: everyone leaves by the exit
		d_sim.runUntilDone(60);
		assertTrue(d_kb.getActiveAgents().isEmpty());
	}
}
