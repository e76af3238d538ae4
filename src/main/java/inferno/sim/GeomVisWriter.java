package inferno.sim;

import java.io.Serializable;

/**
 * Writes the time history of changing geometry (doors, blockages, etc.) for the results viewer.
 */
public class GeomVisWriter implements Serializable
{
	static final long serialVersionUID = 1L;

	private final String d_fileName;

	public GeomVisWriter(String fileName)
	{
		d_fileName = fileName;
	}

	/** Writes the geometry header. */
	public void writeHeader(KB kb)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Appends one geometry frame at time t. */
	public void writeFrame(KB kb, double t)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Flushes and closes the file. */
	public void close()
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
