package inferno.sim;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.List;

/**
 * Writes the occupant time-history file that the 3D results viewer plays back.
 */
public class OccVisWriter implements Serializable
{
	static final long serialVersionUID = 1L;

	private final String d_fileName;

	public OccVisWriter(String fileName, KB kb) throws FileNotFoundException
	{
		d_fileName = fileName;
	}

	/** Writes the file header. */
	public void writeHeader(KB kb)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Appends one frame with the agents' state at time t. */
	public void writeFrame(KB kb, double t, List<OccAgent> agents)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Flushes and closes the file. */
	public void close()
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
