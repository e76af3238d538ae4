package inferno.io;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A serializable handle on an output file that remembers how far it was written, so the file can
 * be reopened and continued after a snapshot is restored.
 */
public class SerializedOutputStream extends OutputStream implements Serializable {
	static final long serialVersionUID = 1L;

	private final String d_fileName;
	/** Bytes written to the file so far. */
	private long d_length;
	/**
	 * Not serialized: after a restore d_out is null, so open() must be called before writing
	 * again.
	 */
	private transient OutputStream d_out;

	/**
	 * A handle on the given file.
	 */
	public SerializedOutputStream(String fileName) {
		d_fileName = fileName;
		d_length = 0;
	}

	/**
	 * Opens the file, cutting it back to the length written so far (nothing on a new handle), and
	 * continues it from there.
	 */
	public void open() throws FileNotFoundException {
		// Append mode plus truncating to d_length drops bytes written after the snapshot was
		// taken. Example: a snapshot at 1000 bytes with the file grown to 1500 cuts it back to
		// 1000 and writes on from there.
		FileOutputStream fos = new FileOutputStream(d_fileName, true);
		try {
			fos.getChannel().truncate(d_length);
		} catch (IOException e) {
			try {
				fos.close();
			} catch (IOException e2) {
				// ignored
			}
			// The failure is rethrown with the file name as the one checked exception open()
			// declares.
			throw new FileNotFoundException(d_fileName + ": " + e.getMessage());
		}
		d_out = new BufferedOutputStream(fos);
	}

	@Override
	public void write(int b) throws IOException {
		d_out.write(b);
		// d_length counts bytes handed to the buffer, not bytes already in the file; writeObject
		// flushes for that reason.
		d_length++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		d_out.write(b, off, len);
		d_length += len;
	}

	@Override
	public void flush() throws IOException {
		if (d_out != null)
			d_out.flush();
	}

	@Override
	public void close() throws IOException {
		if (d_out != null) {
			d_out.close();
			// Nulling d_out makes a second close do nothing.
			d_out = null;
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// what the snapshot counts must be in the file
		flush();
		out.defaultWriteObject();
	}
}
