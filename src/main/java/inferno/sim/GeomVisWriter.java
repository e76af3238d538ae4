package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Elevator;
import inferno.io.SerializedOutputStream;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Writes the time history of changing geometry for the results viewer: a CSV with one row per
 * frame holding each door's closed flag (doors sorted by name), the names of the blockages in
 * effect, and each elevator's state and active level. The file is continued after a snapshot is
 * resumed.
 */
public class GeomVisWriter implements Serializable
{
	static final long serialVersionUID = 1L;

	private final SerializedOutputStream d_stream;
	/**
	 * Transient, so after a snapshot is resumed out() reopens the stream and the file is
	 * continued.
	 */
	private transient PrintStream d_out;

	public GeomVisWriter(String fileName)
	{
		d_stream = new SerializedOutputStream(fileName);
	}

	private PrintStream out()
	{
		if (d_out == null)
		{
			try
			{
				d_out = Output.openTxtStream(d_stream);
			}
			catch (FileNotFoundException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return d_out;
	}

	private static List<ANode> sortedDoors(KB kb)
	{
		List<ANode> doors = new ArrayList<>(kb.getDoorNodes());
		// Header and frames use the same case-insensitive order, so the door columns line up.
		doors.sort((a1, a2) -> a1.name.compareToIgnoreCase(a2.name));
		return doors;
	}

	/** Writes the geometry header: the column names. */
	public void writeHeader(KB kb)
	{
		StringBuilder sb = new StringBuilder("\"t\"");
		for (ANode door : sortedDoors(kb))
			sb.append(",\"").append(door.name).append(" closed\"");
		sb.append(",\"blockages\"");
		for (int i = 0; i < kb.getElevatorControl().getElevators().size(); i++)
			sb.append(",\"elevator ").append(i).append(" state\",\"elevator ").append(i).append(" level\"");
		out().println(sb);
	}

	/** Appends one geometry frame at time t. */
	public void writeFrame(KB kb, double t)
	{
		// Locale.ENGLISH keeps a dot as decimal point: 12.5 is written as "12.500".
		StringBuilder sb = new StringBuilder(String.format(Locale.ENGLISH, "%.3f", t));
		for (ANode door : sortedDoors(kb))
			sb.append(',').append(door.isPhysicallyClosed() ? 1 : 0);
		// Names stay in getBlockages order, and a repeated name is written once.
		Set<String> blocked = new LinkedHashSet<>();
		for (Blockage b : kb.getBlockages())
			if (Arrays.stream(b.getTriIds()).allMatch(i -> kb.getMesh().getTris()[i].blockCount > 0))
				blocked.add(b.getName());
		sb.append(",\"").append(String.join(";", blocked)).append('"');
		for (Elevator e : kb.getElevatorControl().getElevators())
			sb.append(',').append(e.getState()).append(',')
				.append(e.getActiveLevel() == null ? -1 : e.getActiveLevel().levelId);
		PrintStream out = out();
		out.println(sb);
		// Flushing each frame keeps the file readable while the run goes on.
		out.flush();
	}

	/** Flushes and closes the file. */
	public void close()
	{
		Output.close(d_out);
		// Cleared so that a later write reopens the stream.
		d_out = null;
	}
}
