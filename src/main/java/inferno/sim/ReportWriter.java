/*
 * Collects the report as ordered label/value rows, then writes them either as an HTML table or as
 * a plain-text block, chosen by the file extension. The two statistics objects become four rows
 * each through addStats, and every number is printed with one decimal. The output stream is opened
 * only after all rows are built, and it is closed at the end.
 */
package inferno.sim;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writer of the end-of-run report document. The engine loads it by reflection and calls its only
 * public method named createDocument. A file name ending in ".html" or ".htm" gets an HTML page,
 * any other a plain-text report.
 */
public class ReportWriter
{
	/** Writes the report to fileName; a file that cannot be opened is reported as unchecked. */
	public static void createDocument(String simName, String version, String modeDesc, String occCount,
			OccStats.QuantityStats exitTimeStats, OccStats.QuantityStats travelDistStats, KB kb,
			double startupTime, double cpuTime, String fileName)
	{
		// Row order here is the order shown in both output formats.
		List<String[]> rows = new ArrayList<>();
		rows.add(new String[] { "Simulation", simName });
		rows.add(new String[] { "Version", version });
		rows.add(new String[] { "Mode", modeDesc });
		rows.add(new String[] { "Total Occupants", occCount });
		addStats(rows, "Exit Time (s)", exitTimeStats);
		addStats(rows, "Travel Distance (m)", travelDistStats);
		rows.add(new String[] { "Startup Time (s)", String.format(Locale.ENGLISH, "%.1f", startupTime) });
		rows.add(new String[] { "CPU Time (s)", String.format(Locale.ENGLISH, "%.1f", cpuTime) });

		// Lowering case with a fixed locale makes ".HTML" or ".Htm" count as HTML too.
		String lower = fileName.toLowerCase(Locale.ENGLISH);
		boolean html = lower.endsWith(".html") || lower.endsWith(".htm");
		PrintStream out;
		try
		{
			out = Output.openTxtStream(fileName);
		}
		catch (FileNotFoundException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		if (html)
		{
			out.println("<!DOCTYPE html>");
			out.println("<html><head><meta charset=\"UTF-8\"><title>Simulation Report: " + esc(simName)
				+ "</title></head><body>");
			out.println("<h1>Simulation Report: " + esc(simName) + "</h1>");
			out.println("<table>");
			// Labels and values are both escaped, so an occupant name containing < or & cannot
			// break the markup.
			for (String[] r : rows)
				out.println("<tr><th align=\"left\">" + esc(r[0]) + "</th><td>" + esc(r[1]) + "</td></tr>");
			out.println("</table>");
			out.println("</body></html>");
		}
		else
		{
			out.println("Simulation Report: " + simName);
			out.println();
			TsvOutput tsv = new TsvOutput();
			// Each label gets a trailing colon before it goes into the text table.
			for (String[] r : rows)
				tsv.addRow(new String[] { r[0] + ":", r[1] });
			out.print(tsv);
		}
		Output.close(out);
	}

	private static void addStats(List<String[]> rows, String title, OccStats.QuantityStats qs)
	{
		// For example, a minimum of 12.34 held by an agent named A gives "12.3 (A)". Empty
		// statistics have no element, so they give just "NaN".
		rows.add(new String[] { title + " Min", fmt(qs.min) + name(qs.minElement) });
		rows.add(new String[] { title + " Max", fmt(qs.max) + name(qs.maxElement) });
		rows.add(new String[] { title + " Average", fmt(qs.avg) });
		rows.add(new String[] { title + " StdDev", fmt(qs.stddev) });
	}

	private static String fmt(double v)
	{
		return String.format(Locale.ENGLISH, "%.1f", v);
	}

	private static String name(OccAgent a)
	{
		return a == null ? "" : " (" + a.getName() + ")";
	}

	private static String esc(String s)
	{
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
