package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.io.Serializable;

/**
 * One door-usage CSV column: a door node and a crossing direction (null for both), reporting its
 * running usage count.
 */
public class DoorUsageSnapshot implements Serializable
{
	static final long serialVersionUID = 1L;

	/** The door node. */
	public final ANode node;
	/** Column name, also the sort key. */
	public final String name;
	/** Crossing direction, or null for both directions combined. */
	private final DoorDir d_dir;

	public DoorUsageSnapshot(ANode node, String name, DoorDir dir)
	{
		this.node = node;
		this.name = name;
		d_dir = dir;
	}

	/** Current cumulative usage count of the door in this column's direction. */
	public int updateUsage()
	{
		DoorQueue queue = node.doorQueue;
		// With no direction the column adds both directions' counters, so it counts every crossing
		// of the door either way.
		if (d_dir == null)
			return queue.getUsage(DoorDir.POSITIVE).get() + queue.getUsage(DoorDir.NEGATIVE).get();
		return queue.getUsage(d_dir).get();
	}
}
