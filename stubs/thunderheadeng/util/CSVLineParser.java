/*
 * Stand-in for the maker's utility library class thunderheadeng.util.CSVLineParser: a small
 * replacement with only the members this project calls.
 */
package thunderheadeng.util;

import java.util.BitSet;
import java.util.List;

/**
 * Splits a line into tokens on a set of delimiter characters, with quote pairs and an optional
 * escape character. Runs of delimiters give no empty tokens.
 */
public final class CSVLineParser {

	private CSVLineParser() {
	}

	/**
	 * Appends the tokens of line to out and returns out. quotes holds open/close pairs (a lone
	 * character opens and closes); escape may be null; quoted, when not null, gets bit i set
	 * when token i was quoted; flags 3 keeps the quote and escape characters in the tokens,
	 * flags 0 strips them.
	 */
	public static List<String> parse(List<String> out, String line, String delims, String quotes, BitSet quoted,
			Character escape, int flags) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The tokens of line, with no escape and quote characters stripped; quotes "" means no
	 * quoting.
	 */
	public static List<String> parse(String line, String delims, String quotes) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The tokens of line; bit i of quoted is set when token i was quoted (quotes removed).
	 */
	public static List<String> parse(String line, String delims, String quotes, BitSet quoted) {
		throw new UnsupportedOperationException("not written yet");
	}
}
