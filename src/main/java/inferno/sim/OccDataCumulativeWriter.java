package inferno.sim;

import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.Tag;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Locale;

/**
 * Writes the end-of-run cumulative occupant data file: a CSV with one row per occupant that ever
 * took part, named by out_occ_individual with "cumulative" in place of "{id}".
 */
public class OccDataCumulativeWriter
{
	/** Opens the cumulative data file named by the parameters. */
	public static PrintStream open(Param param) throws FileNotFoundException
	{
		return Output.openTxtStream(param.out_occ_individual.replace("{id}", "cumulative"));
	}

	/** Writes the per-occupant cumulative results. */
	public static void write(PrintStream out, KB kb, OccStats stats)
	{
		Tag exited = kb.getPredefTag(PredefTag.EXITED);
		out.println("\"id\",\"name\",\"start time\",\"exit time\",\"distance\"");
		// The second header row gives each column's unit, in column order.
		out.println("\"\",\"\",\"s\",\"s\",\"m\"");
		for (OccAgent a : kb.getAllAgentsEver())
		{
			Occupant occ = a.getOcc();
			double tExit = exited.getInfo(a).tLastTagged;
			// Quotes in the name are doubled as CSV requires. An occupant never tagged exited has
			// a NaN time and gets an empty cell rather than "NaN". Locale.ENGLISH keeps the
			// decimal separator a dot.
			out.printf(Locale.ENGLISH, "%d,\"%s\",%.3f,%s,%.3f%n", occ.id, occ.name.replace("\"", "\"\""),
				occ.tStarted, Double.isNaN(tExit) ? "" : String.format(Locale.ENGLISH, "%.3f", tExit),
				occ.totalDistanceMeters);
		}
		out.flush();
	}

	/** Closes the file. */
	public static void close(PrintStream out)
	{
		Output.close(out);
	}
}
