package inferno.sim;

import inferno.data2.Occupant;
import inferno.io.SerializedOutputStream;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Point3d;

/**
 * Writes the occupant time-history file that the 3D results viewer plays back: a CSV with one row
 * per agent per frame (time, id, position, orientation, animation and colour as the agents hold
 * them). The file is continued after a snapshot is resumed.
 */
public class OccVisWriter implements Serializable
{
	static final long serialVersionUID = 1L;

	private final SerializedOutputStream d_stream;
	/**
	 * Transient. After a resume, out() reopens it from d_stream, which continues the file from its
	 * saved point.
	 */
	private transient PrintStream d_out;

	public OccVisWriter(String fileName, KB kb) throws FileNotFoundException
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

	/** Writes the file header: the column names. */
	public void writeHeader(KB kb)
	{
		out().println("t,id,x,y,z,orient_x,orient_y,orient_z,anim,red,green,blue");
	}

	/** Appends one frame with the agents' state at time t. */
	public void writeFrame(KB kb, double t, List<OccAgent> agents)
	{
		PrintStream out = out();
		for (OccAgent agent : agents)
		{
			Occupant occ = agent.getOcc();
			Point3d p = occ.getDisplayLoc();
			// Each colour component is masked to its low 8 bits, so it prints as 0–255.
			out.printf(Locale.ENGLISH, "%.3f,%d,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%s,%d,%d,%d%n", t, occ.id,
				p.x, p.y, p.z, occ.orient.x, occ.orient.y, occ.orient.z, occ.anim == null ? "" : occ.anim,
				occ.visColor.x & 0xff, occ.visColor.y & 0xff, occ.visColor.z & 0xff);
		}
		// Flushed per frame so each frame reaches the file before the next step.
		out.flush();
	}

	/** Flushes and closes the file. */
	public void close()
	{
		Output.close(d_out);
		// Reset to null so that a later out() call reopens the stream instead of writing to a
		// closed one.
		d_out = null;
	}
}
