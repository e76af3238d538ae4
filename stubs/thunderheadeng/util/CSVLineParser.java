/*
 * Stand-in for the maker's utility library class thunderheadeng.util.CSVLineParser: a small
 * replacement with only the members this project calls.
 */
package thunderheadeng.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.List;

/**
 * Splits a line into tokens on a set of delimiter characters, with quote pairs and an optional
 * escape character. Runs of delimiters give no empty tokens.
 */
public final class CSVLineParser {

	/** Flag bit: keep the quote characters in the tokens. */
	private static final int KEEP_QUOTES = 1;
	/** Flag bit: keep the escape characters in the tokens. */
	private static final int KEEP_ESCAPES = 2;

	private CSVLineParser() {
	}

	/**
	 * Appends the tokens of line to out and returns out. quotes holds open/close pairs (a lone
	 * character opens and closes); escape may be null; quoted, when not null, gets bit i set
	 * when token i was quoted; flags 3 keeps the quote and escape characters in the tokens,
	 * flags 0 strips them.
	 * <p>
	 * Inside a quote whose opener and closer differ (such as parentheses), further quotes nest;
	 * inside one whose opener and closer are the same (such as double quotes), only its closer
	 * counts. The escape character takes the next character literally.
	 */
	public static List<String> parse(List<String> out, String line, String delims, String quotes, BitSet quoted,
			Character escape, int flags) {
		final boolean keepQuotes = (flags & KEEP_QUOTES) != 0;
		final boolean keepEscapes = (flags & KEEP_ESCAPES) != 0;
		final int base = out.size();

		StringBuilder token = new StringBuilder();
		boolean wasQuoted = false;
		// closers of the open quotes, innermost last
		Deque<Character> open = new ArrayDeque<>();

		int n = line.length();
		for (int i = 0; i < n; i++) {
			char c = line.charAt(i);

			if (escape != null && c == escape.charValue()) {
				if (keepEscapes) {
					token.append(c);
				}
				if (i + 1 < n) {
					token.append(line.charAt(++i));
				}
				continue;
			}

			if (!open.isEmpty()) {
				char closer = open.peekLast();
				if (c == closer) {
					open.removeLast();
					if (keepQuotes || !open.isEmpty()) {
						token.append(c);
					}
					continue;
				}
				int q = openerIndex(quotes, c);
				if (q >= 0 && !isSymmetric(quotes, closer)) {
					// quotes nest inside a bracket
					open.addLast(closer(quotes, q));
				}
				token.append(c);
				continue;
			}

			if (delims.indexOf(c) >= 0) {
				flush(out, token, wasQuoted, quoted, base);
				wasQuoted = false;
				continue;
			}

			int q = openerIndex(quotes, c);
			if (q >= 0) {
				open.addLast(closer(quotes, q));
				wasQuoted = true;
				if (keepQuotes) {
					token.append(c);
				}
				continue;
			}

			token.append(c);
		}

		flush(out, token, wasQuoted, quoted, base);
		return out;
	}

	/**
	 * The tokens of line, with no escape and quote characters stripped; quotes "" means no
	 * quoting.
	 */
	public static List<String> parse(String line, String delims, String quotes) {
		return parse(new ArrayList<>(), line, delims, quotes, null, null, 0);
	}

	/**
	 * The tokens of line; bit i of quoted is set when token i was quoted (quotes removed).
	 */
	public static List<String> parse(String line, String delims, String quotes, BitSet quoted) {
		return parse(new ArrayList<>(), line, delims, quotes, quoted, null, 0);
	}

	private static void flush(List<String> out, StringBuilder token, boolean wasQuoted, BitSet quoted, int base) {
		if (token.length() == 0 && !wasQuoted) {
			return;
		}
		if (quoted != null && wasQuoted) {
			quoted.set(out.size() - base);
		}
		out.add(token.toString());
		token.setLength(0);
	}

	/**
	 * The index in quotes of the pair that c opens, or -1. quotes holds pairs; a lone last
	 * character is its own pair.
	 */
	private static int openerIndex(String quotes, char c) {
		for (int i = 0; i < quotes.length(); i += 2) {
			if (quotes.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}

	private static char closer(String quotes, int openIdx) {
		return openIdx + 1 < quotes.length() ? quotes.charAt(openIdx + 1) : quotes.charAt(openIdx);
	}

	/** Whether closer belongs to a pair whose opener is the same character. */
	private static boolean isSymmetric(String quotes, char closer) {
		int q = openerIndex(quotes, closer);
		return q >= 0 && closer(quotes, q) == closer;
	}
}
