package inferno.sim;

import java.io.Serializable;

/**
 * Translation helper for CSV column headers: keeps the fixed text written into files.
 */
public class WriterIntl
{
	/** Makes the header entry for the given English text. */
	public static ColHeader intl(String text)
	{
		// The text is returned unchanged. Two headers made from the same text are different
		// objects, since ColHeader does not override equals.
		return new ColHeader(text);
	}

	/**
	 * One column header.
	 */
	public static class ColHeader implements Serializable
	{
		static final long serialVersionUID = 1L;

		/** Header text written into CSV files. */
		public final String fileStr;

		public ColHeader(String fileStr)
		{
			this.fileStr = fileStr;
		}

		@Override
		public String toString()
		{
			// Concatenating a header into a string writes its file text.
			return fileStr;
		}
	}
}
