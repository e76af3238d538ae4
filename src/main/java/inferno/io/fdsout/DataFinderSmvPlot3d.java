package inferno.io.fdsout;

import java.io.File;
import java.io.IOException;

/**
 * A DataFinder for the PLOT3D data listed in a fire-simulation visualisation (.smv) file.
 */
public class DataFinderSmvPlot3d extends DataFinder {
	static final long serialVersionUID = 1L;

	/**
	 * Reads the PLOT3D entries listed in the given .smv file.
	 */
	public DataFinderSmvPlot3d(File smvFile) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}
}
