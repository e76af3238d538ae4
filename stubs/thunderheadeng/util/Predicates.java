/*
 * Stand-in for the maker's utility library class thunderheadeng.util.Predicates: a small
 * working replacement with only the members this project calls. Its predicates are
 * Serializable.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Combinators and ready-made values for java.util.function.Predicate.
 */
public final class Predicates {

	private Predicates() {
	}

	/**
	 * A predicate that accepts everything (the shared {@link Filters#acceptAll()}).
	 */
	public static <T> Predicate<T> alwaysTrue() {
		return Filters.acceptAll();
	}

	/**
	 * A predicate that rejects everything (the shared {@link Filters#rejectAll()}).
	 */
	public static <T> Predicate<T> alwaysFalse() {
		return Filters.rejectAll();
	}

	/**
	 * The conjunction of a and b (b is tested only when a passes).
	 */
	public static <T> And<T> and(Predicate<? super T> a, Predicate<? super T> b) {
		return new And<>(a, b);
	}

	/**
	 * The conjunction of two predicates.
	 */
	public static class And<T> implements Predicate<T>, Serializable {
		private static final long serialVersionUID = 1L;
		private final Predicate<? super T> d_a;
		private final Predicate<? super T> d_b;

		And(Predicate<? super T> a, Predicate<? super T> b) {
			d_a = a;
			d_b = b;
		}

		@Override
		public boolean test(T t) {
			return d_a.test(t) && d_b.test(t);
		}
	}
}
