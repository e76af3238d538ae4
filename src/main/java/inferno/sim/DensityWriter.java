package inferno.sim;

import inferno.data2.ANode;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import thunderheadeng.geometry.AABox;

/**
 * Writes the occupant density of the user's density regions to its own CSV at the CSV interval.
 */
public class DensityWriter implements Closeable, Serializable
{
	static final long serialVersionUID = 1L;

	private final Param d_param;

	/** Writer whose file name comes from the parameters. */
	public DensityWriter(Param param)
	{
		d_param = param;
	}

	/** Adds one region column; nodes null means the nodes are found from the box. */
	public void addRegion(String name, AABox area, Collection<ANode> nodes)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Adds every node overlapping the regions to {@code into}. */
	public void getNodes(KB kb, Set<ANode> into)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Opens the output file. */
	public void open() throws FileNotFoundException
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Writes the header row. */
	public void writeHeader()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Writes one row of region densities at time t. */
	public void writeFrame(KB kb, double t)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	@Override
	public void close()
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
