package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Opens and safely closes the text output streams.
 */
public class Output
{
	/** Opens a text stream on the stream's file, continuing it from its saved point. */
	public static PrintStream openTxtStream(SerializedOutputStream s) throws FileNotFoundException
	{
		// Opened before wrapping, so writes continue at the stream's saved point rather than
		// starting a new file.
		s.open();
		return new PrintStream(s);
	}

	/** Opens a new text file. */
	public static PrintStream openTxtStream(String fileName) throws FileNotFoundException
	{
		// FileOutputStream replaces any existing file of that name.
		return new PrintStream(new FileOutputStream(fileName));
	}

	/** Flushes and closes c, ignoring null and IOException. */
	public static void close(Closeable c)
	{
		if (c == null)
			return;
		try
		{
			// Flushed before closing so buffered text is written. Failures of either call are
			// dropped.
			if (c instanceof Flushable)
				((Flushable) c).flush();
			c.close();
		}
		catch (IOException e)
		{
			// ignored
		}
	}
}
