package inferno.sim;

import inferno.data2.Elevator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Owns all elevators and schedules them. Elevators are numbered in the order they were added.
 */
public class ElevatorControl implements Serializable
{
	static final long serialVersionUID = 1L;

	private final List<Elevator> d_elevators = new ArrayList<>();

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
		throw new UnsupportedOperationException("not written yet");
	}

	/** Initialises the elevators once the KB is loaded. */
	public void init(KB kb)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Advances elevator activation and deactivation for the current time. */
	public void update(KB kb)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
