package inferno.sim;

/**
 * Writer of the end-of-run report document. The engine loads it by reflection and calls its only
 * public method named createDocument.
 */
public class ReportWriter
{
	/** Writes the report to fileName. */
	public static void createDocument(String simName, String version, String modeDesc, String occCount,
			OccStats.QuantityStats exitTimeStats, OccStats.QuantityStats travelDistStats, KB kb,
			double startupTime, double cpuTime, String fileName)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
