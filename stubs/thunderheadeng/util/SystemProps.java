/*
 * Stand-in for the maker's utility library class thunderheadeng.util.SystemProps: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.util;

import thunderheadeng.util.IPropertySet.Prop;

/**
 * Reads typed switches from the Java system properties, with the key's default.
 */
public final class SystemProps {

	private SystemProps() {
	}

	/**
	 * The system property named by key.key, read as the type of the key's default (Boolean,
	 * Integer, Long, Double or String); the default when it is not set. A value that cannot be
	 * read as a number also gives the default.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(Prop<T> key) {
		String s = System.getProperty(String.valueOf(key.key));
		if (s == null) return key.defVal;
		s = s.trim();
		Object def = key.defVal;
		try {
			if (def instanceof Boolean) return (T) Boolean.valueOf(s);
			if (def instanceof Integer) return (T) Integer.valueOf(s);
			if (def instanceof Long) return (T) Long.valueOf(s);
			if (def instanceof Double) return (T) Double.valueOf(s);
			if (def instanceof String) return (T) s;
		} catch (NumberFormatException e) {
			return key.defVal;
		}
		return key.defVal;
	}
}
