package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;
import inferno.sim.path.TriFilters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;

/**
 * Global target made of a set of destination nodes (rooms, or door nodes such as exits): a door
 * edge of a door node in the set ends the trip in the room beside it; any other door is scored by
 * its distance to the nearest destination.
 */
public class RoomTarget implements IGlobalTarget, Serializable {
	private static final long serialVersionUID = 1L;
	private final Collection<ANode> d_rooms;

	/**
	 * @param rooms the destination rooms
	 */
	public RoomTarget(Collection<ANode> rooms) {
		d_rooms = rooms;
	}

	/**
	 * Nothing is cached here, so there is nothing to drop.
	 */
	@Override
	public void invalidate() {
	}

	@Override
	public boolean getHasChangedRooms(KB kb, OccAgent agent) {
		// the destination rooms never move
		return false;
	}

	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent, ANode curRoom) {
		List<LocalDoorTarget> targets = new ArrayList<>();
		// Doors of the current room whose node is a destination end the trip here.
		for (WingedEdge e : curRoom.getDoorEdges())
			if (d_rooms.contains(e.data.node))
				targets.add(new LocalDoorTarget(e));
		return targets;
	}

	@Override
	public boolean isLocalTarget(ILocalTarget localTarget) {
		if (!(localTarget instanceof LocalDoorTarget))
			return false;
		return d_rooms.contains(((LocalDoorTarget) localTarget).door.data.node);
	}

	/**
	 * The distance (and route) from the door to the nearest destination: 0 (no route) when the
	 * door is itself a destination; exit doors of the set are reached by leaving through them,
	 * other nodes by entering them.
	 */
	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent agent,
			LocalDoorTarget localAgentTarget, ANode curRoom) {
		// A destination door is already the goal, so its distance is 0 and its route is empty.
		if (isLocalTarget(localAgentTarget))
			return CompletableFuture.completedFuture(
					new Estimate.DoorToGoalValue(0, Collections.emptyList()));
		List<ANode> exits = new ArrayList<>();
		List<ANode> rooms = new ArrayList<>();
		for (ANode n : d_rooms)
			(n.isExitDoor() ? exits : rooms).add(n);
		Predicate<PathChange> filter = agent.generatePathFilter(kb,
				TriFilters.filterDangerous(Filters.acceptAll(), false), EdgeFilters.acceptAll(),
				OccAgent.PathFilterType.DOOR_TO_GOAL);
		List<Future<Estimate.DoorToGoalValue>> dists = new ArrayList<>();
		if (!rooms.isEmpty())
			dists.add(kb.getPathEstimates().doorToRoomsDistance(kb.getMesh(), localAgentTarget.door,
					rooms, curRoom, filter));
		if (!exits.isEmpty())
			dists.add(kb.getPathEstimates().doorToExitDistance(kb.getMesh(), localAgentTarget.door,
					exits, curRoom, filter));
		// With only one kind present, its future is returned as it is.
		if (dists.size() == 1)
			return dists.get(0);
		// The Runnable::run executor runs this on the calling thread, so it waits for both
		// estimates before returning an already completed future. An empty set of destinations
		// also lands here and yields null.
		return CompletableFuture.supplyAsync(() -> {
			Estimate.DoorToGoalValue best = null;
			for (Future<Estimate.DoorToGoalValue> f : dists) {
				Estimate.DoorToGoalValue v;
				try {
					v = f.get();
				} catch (InterruptedException | ExecutionException e) {
					// A failed estimate is skipped. If both fail the result is null, which the
					// planner treats as no route.
					continue;
				}
				if (v != null && (best == null || v.dist < best.dist))
					best = v;
			}
			return best;
		}, Runnable::run);
	}
}
