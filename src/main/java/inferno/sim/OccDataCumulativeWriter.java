package inferno.sim;

import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * Writes the end-of-run cumulative occupant data file.
 */
public class OccDataCumulativeWriter
{
	/** Opens the cumulative data file named by the parameters. */
	public static PrintStream open(Param param) throws FileNotFoundException
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Writes the per-occupant cumulative results. */
	public static void write(PrintStream out, KB kb, OccStats stats)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	/** Closes the file. */
	public static void close(PrintStream out)
	{
		Output.close(out);
	}
}
