package inferno.util;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * General helpers of the simulator.
 */
public class Util {

	/**
	 * A sequential stream of the list's elements from last to first.
	 */
	public static <T> Stream<T> reverseStream(List<T> list) {
		int n = list.size();
		// Indexes run from n - 1 down to 0, and an empty list gives an empty stream. The size is
		// fixed when the stream is made.
		return IntStream.range(0, n).mapToObj(i -> list.get(n - 1 - i));
	}
}
