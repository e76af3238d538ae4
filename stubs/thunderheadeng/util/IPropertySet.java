/*
 * Stand-in for the maker's utility library interface thunderheadeng.util.IPropertySet: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A property set with typed keys: values are stored under {@link Prop} keys.
 */
public interface IPropertySet {

	/**
	 * Stores value under key.
	 */
	<T> void set(Prop<T> key, T value);

	/**
	 * Every public static field of c whose value is a Prop, in declaration order; fields that
	 * are null (not yet initialised) or hold no Prop are skipped.
	 */
	static List<Prop<?>> getAllDeclaredPublicStaticProps(Class<?> c) {
		List<Prop<?>> ret = new ArrayList<>();
		for (Field f : c.getDeclaredFields()) {
			int mod = f.getModifiers();
			if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod)) continue;
			Object val;
			try {
				val = f.get(null);
			} catch (IllegalAccessException e) {
				continue;
			}
			if (val instanceof Prop) ret.add((Prop<?>) val);
		}
		return ret;
	}

	/**
	 * A typed property key: the key values are stored under, and the default value.
	 */
	public static class Prop<T> implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The lookup key (a String here). */
		public final Object key;
		/** The default value. */
		public final T defVal;

		/**
		 * A key with its default value.
		 */
		public Prop(Object key, T defVal) {
			this.key = key;
			this.defVal = defVal;
		}

		@Override
		public String toString() {
			return String.valueOf(key);
		}
	}
}
