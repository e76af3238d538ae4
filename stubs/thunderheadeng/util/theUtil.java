/*
 * Stand-in for the maker's utility library class thunderheadeng.util.theUtil: a small working
 * replacement with only the members this project calls.
 */
package thunderheadeng.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.Predicate;

/**
 * Helpers for numbers compared with a tolerance, collections, random seeds and colours.
 */
public final class theUtil {

	private theUtil() {
	}

	/**
	 * 0 when |a-b| is at most tol, otherwise the sign of a-b (-1 or 1).
	 */
	public static int compare(double a, double b, double tol) {
		if (Math.abs(a - b) <= tol) return 0;
		return a < b ? -1 : 1;
	}

	/**
	 * |a-b| &lt;= tol.
	 */
	public static boolean eq(double a, double b, double tol) {
		return Math.abs(a - b) <= tol;
	}

	/**
	 * |x| &lt;= tol.
	 */
	public static boolean eq0(double x, double tol) {
		return Math.abs(x) <= tol;
	}

	/**
	 * a &gt;= b - tol.
	 */
	public static boolean ge(double a, double b, double tol) {
		return a >= b - tol;
	}

	/**
	 * x &gt; tol.
	 */
	public static boolean gt0(double x, double tol) {
		return x > tol;
	}

	/**
	 * a &lt;= b + tol.
	 */
	public static boolean le(double a, double b, double tol) {
		return a <= b + tol;
	}

	/**
	 * x &lt;= tol.
	 */
	public static boolean le0(double x, double tol) {
		return x <= tol;
	}

	/**
	 * a &lt; b - tol.
	 */
	public static boolean lt(double a, double b, double tol) {
		return a < b - tol;
	}

	/**
	 * x &lt; -tol.
	 */
	public static boolean lt0(double x, double tol) {
		return x < -tol;
	}

	/**
	 * Hash of a double (as Double.hashCode).
	 */
	public static int hashCode(double d) {
		return Double.hashCode(d);
	}

	/**
	 * Null-safe hash of an object (0 for null).
	 */
	public static int hashCode(Object o) {
		return Objects.hashCode(o);
	}

	/**
	 * A new list of the items that pass keep, in order.
	 */
	public static <T> List<T> filter(Collection<? extends T> items, Predicate<? super T> keep) {
		List<T> ret = new ArrayList<>();
		for (T t : items) {
			if (keep.test(t)) ret.add(t);
		}
		return ret;
	}

	/**
	 * A new list of the items that are instances of type, in order (the element type may be a
	 * parameterisation of type).
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> filter(Collection<?> items, Class<? super T> type) {
		List<T> ret = new ArrayList<>();
		for (Object o : items) {
			if (type.isInstance(o)) ret.add((T) o);
		}
		return ret;
	}

	/**
	 * A new array of the given component type holding c's elements in order.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> c, Class<T> type) {
		return c.toArray((T[]) Array.newInstance(type, c.size()));
	}

	/**
	 * A new 64-bit seed drawn from rnd.
	 */
	public static long randomSeed(Random rnd) {
		return rnd.nextLong();
	}

	/**
	 * A colour component 0..1 as a byte 0..255 (values outside are clamped).
	 */
	public static byte toCCb(float c) {
		float f = Math.max(0f, Math.min(1f, c));
		return (byte) Math.round(f * 255f);
	}

	/**
	 * Sets a final field of target by reflection (used after deserialisation).
	 */
	public static void assignFinalField(Object target, Class<?> declaringClass, String fieldName, Object value)
			throws Exception {
		Field f = declaringClass.getDeclaredField(fieldName);
		f.setAccessible(true);
		f.set(target, value);
	}
}
