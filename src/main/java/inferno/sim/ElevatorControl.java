package inferno.sim;

import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.ai.ElevatorGoal;
import inferno.data2.ai.IGoalInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owns all elevators and schedules them. Elevators are numbered in the order they were added.
 * Each step it runs every elevator's state machine, then sends each ready elevator to the
 * highest-priority floor where an occupant is calling it. Elevators linked in one bank never go
 * to the same floor at once.
 */
public class ElevatorControl implements Serializable
{
	static final long serialVersionUID = 1L;

	private final List<Elevator> d_elevators = new ArrayList<>();

	/** The banks of linked elevators; an elevator in none acts alone. */
	private final List<List<Elevator>> d_links = new ArrayList<>();

	/** Appends an elevator; its index is its id. */
	public void addElevator(Elevator e)
	{
		d_elevators.add(e);
	}

	/** The elevator with the given id. */
	public Elevator getElevator(int id)
	{
		return d_elevators.get(id);
	}

	/** All elevators, in id order. */
	public List<Elevator> getElevators()
	{
		return d_elevators;
	}

	/** Links the elevators of one chain so that they act as a group. */
	public void linkElevators(Deque<Elevator> chain)
	{
		// The chain is copied into a list, so later changes to the deque do not change the bank.
		d_links.add(new ArrayList<>(chain));
	}

	/** Initialises the elevators once the KB is loaded; each car node learns its level. */
	public void init(KB kb)
	{
		for (Elevator e : d_elevators)
		{
			// Each car node learns its level before the elevator's own init runs.
			for (ElevatorLevel level : e.getLevels())
				level.pickupNode.setElevatorLevel(level);
			e.init(kb);
		}
	}

	/** Advances every elevator to the current time, then answers the calls. */
	public void update(KB kb)
	{
		for (Elevator e : d_elevators)
			e.update(kb);

		// Calls are gathered only after every elevator has updated, so the states checked below
		// are this step's.
		Map<Elevator, Set<Integer>> calls = findCalls(kb);
		for (Elevator e : d_elevators)
		{
			if (e.getState() == Elevator.STATE_READY)
			{
				ElevatorLevel best = bestCall(e, calls);
				if (best != null)
					e.beginPickup(kb, best.levelId);
			}
			else if (e.getState() == Elevator.STATE_MOVING_TO_PICKUP && !e.isOpeningForPickup())
			{
				// a higher-priority call takes over a trip not yet arriving
				ElevatorLevel best = bestCall(e, calls);
				// A trip is redirected only to a different level of strictly higher priority; an
				// equal rank keeps the current trip. Once the car is opening for pickup, its trip
				// is never changed.
				if (best != null && best != e.getActiveLevel()
						&& e.getFloorSorter().compare(best, e.getActiveLevel()) < 0)
					e.changePickupTo(kb, best.levelId);
			}
		}
	}

	/** The floors each elevator is called to by the occupants riding or waiting for it. */
	private static Map<Elevator, Set<Integer>> findCalls(KB kb)
	{
		// Keyed by elevator identity, not equals.
		Map<Elevator, Set<Integer>> calls = new IdentityHashMap<>();
		for (OccAgent agent : kb.getActiveAgents())
		{
			IGoalInstance g = agent.getCurrentGoalInstance(kb);
			if (!(g instanceof ElevatorGoal.Instance))
				continue;
			ElevatorGoal.Instance eg = (ElevatorGoal.Instance)g;
			int floor = eg.getCallFloor();
			// A negative call floor means the occupant is not calling yet.
			if (floor < 0)
				continue;
			for (Elevator e : eg.getGoal().getElevators())
				calls.computeIfAbsent(e, x -> new HashSet<>()).add(floor);
		}
		return calls;
	}

	/**
	 * The called in-service pickup level of e with the highest priority that no other elevator of
	 * its bank is already serving, or null.
	 */
	private ElevatorLevel bestCall(Elevator e, Map<Elevator, Set<Integer>> calls)
	{
		Set<Integer> floors = calls.getOrDefault(e, Collections.emptySet());
		ElevatorLevel best = null;
		for (ElevatorLevel level : e.getInServiceLevels())
		{
			// The level at the discharge node, uncalled floors and floors a bank mate is already
			// serving are skipped.
			if (level.pickupNode == e.getDischargeNode() || !floors.contains(level.levelId)
					|| isServedByBank(e, level.levelId))
				continue;
			// The strict comparison keeps the first of equally ranked levels, in
			// getInServiceLevels order.
			if (best == null || e.getFloorSorter().compare(level, best) < 0)
				best = level;
		}
		return best;
	}

	private boolean isServedByBank(Elevator e, int levelId)
	{
		for (List<Elevator> bank : d_links)
		{
			// An elevator may sit in several banks; every bank holding it is checked.
			if (!bank.contains(e))
				continue;
			for (Elevator other : bank)
			{
				int s = other.getState();
				// Only cars moving to or at a pickup hold a floor; a ready or other car blocks
				// nothing.
				if (other != e && (s == Elevator.STATE_MOVING_TO_PICKUP || s == Elevator.STATE_PICKUP)
						&& other.getActiveLevel().levelId == levelId)
					return true;
			}
		}
		return false;
	}
}
