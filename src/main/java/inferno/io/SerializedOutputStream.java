package inferno.io;

import java.io.Serializable;

/**
 * A serializable handle on an output file that remembers how far it was written, so the file can
 * be reopened and continued after a snapshot is restored.
 */
public class SerializedOutputStream implements Serializable {
	static final long serialVersionUID = 1L;

	private final String d_fileName;

	/**
	 * A handle on the given file.
	 */
	public SerializedOutputStream(String fileName) {
		d_fileName = fileName;
	}
}
