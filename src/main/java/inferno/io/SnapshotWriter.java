package inferno.io;

import inferno.sim.Engine;

import java.io.IOException;
import java.io.Serializable;

/**
 * Writes the whole engine state to a snapshot file so that a run can be resumed later.
 */
public class SnapshotWriter implements Serializable {
	static final long serialVersionUID = 1L;

	private final String d_fileName;

	/**
	 * A writer for the given snapshot file.
	 */
	public SnapshotWriter(String fileName) {
		d_fileName = fileName;
	}

	/**
	 * The snapshot file path.
	 */
	public String getFilename() {
		return d_fileName;
	}

	/**
	 * Serializes the engine to the snapshot file.
	 */
	public void write(Engine engine) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}
}
