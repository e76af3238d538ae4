package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Writes the whole engine state to a snapshot file so that a run can be resumed later (read it
 * back with an ObjectInputStream).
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
		// Without append, any earlier snapshot at this path is replaced; try-with-resources closes
		// and flushes even when writing fails.
		try (ObjectOutputStream out = new ObjectOutputStream(
				new BufferedOutputStream(new FileOutputStream(d_fileName)))) {
			// Writes the whole object graph reachable from the engine; output streams in it flush
			// their files as they are written.
			out.writeObject(engine);
		}
	}
}
