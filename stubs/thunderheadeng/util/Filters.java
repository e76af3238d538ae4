/*
 * Stand-in for the maker's utility library class thunderheadeng.util.Filters: a small working
 * replacement with only the members this project calls. Its predicates are Serializable, so
 * they can be kept inside snapshot objects.
 */
package thunderheadeng.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * Ready-made java.util.function.Predicate filters.
 */
public final class Filters {

	private static final Const ACCEPT_ALL = new Const(true);
	private static final Const REJECT_ALL = new Const(false);

	private Filters() {
	}

	/**
	 * The shared predicate that is always true (recognised by {@link #alwaysTrue(Predicate)}).
	 */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> acceptAll() {
		return (Predicate<T>) ACCEPT_ALL;
	}

	/**
	 * The shared predicate that is always true, typed for the given class.
	 */
	public static <T> Predicate<T> acceptAll(Class<T> type) {
		return acceptAll();
	}

	/**
	 * The shared predicate that is always true (the same as {@link #acceptAll()}).
	 */
	public static <T> Predicate<T> alwaysTrue() {
		return acceptAll();
	}

	/**
	 * True if p is the shared accept-all predicate, so nothing is filtered out.
	 */
	public static boolean alwaysTrue(Predicate<?> p) {
		return p == ACCEPT_ALL;
	}

	/**
	 * The shared predicate that is always false.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> rejectAll() {
		return (Predicate<T>) REJECT_ALL;
	}

	/**
	 * True only for the given items (compared with equals).
	 */
	@SafeVarargs
	public static <T> Predicate<T> accept(T... items) {
		return new Accept<>(Arrays.asList(items.clone()));
	}

	/**
	 * True exactly for members of items (items.contains decides).
	 */
	public static <T> Predicate<T> accept(Collection<? extends T> items) {
		return new Accept<>(items);
	}

	/**
	 * False for the given items (compared with equals), true for all others.
	 */
	@SafeVarargs
	public static <T> Reject<T> reject(T... items) {
		return new Reject<>(Arrays.asList(items.clone()));
	}

	/**
	 * False for members of items (items.contains decides, so identity sets compare by
	 * identity), true for all others.
	 */
	public static <T> Reject<T> reject(Collection<? extends T> items) {
		return new Reject<>(items);
	}

	/**
	 * The conjunction of a and b.
	 */
	public static <T> Predicate<T> and(Predicate<? super T> a, Predicate<? super T> b) {
		return Predicates.and(a, b);
	}

	/**
	 * The disjunction of a and b.
	 */
	public static <T> Predicate<T> or(Predicate<? super T> a, Predicate<? super T> b) {
		return new Or<>(a, b);
	}

	/**
	 * A predicate with a fixed answer; one shared instance for each answer.
	 */
	private static final class Const implements Predicate<Object>, Serializable {
		private static final long serialVersionUID = 1L;
		private final boolean d_value;

		Const(boolean value) {
			d_value = value;
		}

		@Override
		public boolean test(Object t) {
			return d_value;
		}

		private Object readResolve() throws ObjectStreamException {
			return d_value ? ACCEPT_ALL : REJECT_ALL;
		}
	}

	/**
	 * Accepts the members of a collection.
	 */
	private static final class Accept<T> implements Predicate<T>, Serializable {
		private static final long serialVersionUID = 1L;
		private final Collection<?> d_items;

		Accept(Collection<?> items) {
			d_items = items;
		}

		@Override
		public boolean test(T t) {
			return d_items.contains(t);
		}
	}

	/**
	 * A predicate that rejects the given items and accepts all others.
	 */
	public static class Reject<T> implements Predicate<T>, Serializable {
		private static final long serialVersionUID = 1L;
		private final Collection<?> d_items;

		Reject(Collection<?> items) {
			d_items = items;
		}

		@Override
		public boolean test(T t) {
			return !d_items.contains(t);
		}
	}

	/**
	 * The disjunction of two predicates.
	 */
	private static final class Or<T> implements Predicate<T>, Serializable {
		private static final long serialVersionUID = 1L;
		private final Predicate<? super T> d_a;
		private final Predicate<? super T> d_b;

		Or(Predicate<? super T> a, Predicate<? super T> b) {
			d_a = a;
			d_b = b;
		}

		@Override
		public boolean test(T t) {
			return d_a.test(t) || d_b.test(t);
		}
	}
}
