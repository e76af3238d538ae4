package inferno.sim;

import inferno.data2.ANode;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes a CSV of occupant counts per room (rooms sorted by name), one row per frame.
 */
public class RoomUsageWriter implements Serializable
{
	/**
	 * Only the version number of this class; it says nothing about the ANode objects held in the
	 * list.
	 */
	static final long serialVersionUID = 1L;

	private final List<ANode> d_sortedNodes;

	/** Collects the room nodes, sorted by name. */
	public RoomUsageWriter(KB kb)
	{
		d_sortedNodes = new ArrayList<>();
		for (ANode node : kb.getNodes())
		{
			// Door nodes get no column, so every column is a room.
			if (!node.isDoor())
				d_sortedNodes.add(node);
		}
		// The sort ignores case, and equal names keep the order kb gave. Header and rows both walk
		// this one list, so the columns always line up.
		d_sortedNodes.sort((a1, a2) -> a1.name.compareToIgnoreCase(a2.name));
	}

	/** Writes the column header row. */
	public void writeHeader(PrintStream out)
	{
		out.print("\"" + DoorUsageWriter.Header.TIME + "\"");
		for (ANode node : d_sortedNodes)
			out.print(",\"" + node.name + "\"");
		out.println();
		out.flush();
	}

	/** Writes one row for time t. */
	public void writeFrame(PrintStream out, double t)
	{
		// The English locale keeps the decimal point a '.', which cannot clash with the ','
		// separator. For example, t = 12.5 is written as "12.5000".
		out.printf(Locale.ENGLISH, "%.4f", t);
		for (ANode node : d_sortedNodes)
			out.print("," + node.getNumOccupants());
		out.println();
		out.flush();
	}
}
