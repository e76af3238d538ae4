package inferno.sim;

import inferno.data2.ANode;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a CSV of occupant counts per room, one row per frame.
 */
public class RoomUsageWriter implements Serializable
{
	static final long serialVersionUID = 1L;

	private final List<ANode> d_sortedNodes;

	/** Collects the room nodes, sorted by name. */
	public RoomUsageWriter(KB kb)
	{
		d_sortedNodes = new ArrayList<>();
		for (ANode node : kb.getNodes())
		{
			if (!node.isDoor())
				d_sortedNodes.add(node);
		}
		d_sortedNodes.sort((a1, a2) -> a1.name.compareToIgnoreCase(a2.name));
	}

	/** Writes the column header row. */
	public void writeHeader(PrintStream out)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Writes one row for time t. */
	public void writeFrame(PrintStream out, double t)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
