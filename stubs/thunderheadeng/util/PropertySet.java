/*
 * Stand-in for the maker's utility library class thunderheadeng.util.PropertySet: a small
 * working replacement with only the members this project calls.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The default map-backed {@link IPropertySet}; values are stored under the props' keys.
 */
public class PropertySet implements IPropertySet, Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<Object, Object> d_data = new LinkedHashMap<>();

	/**
	 * An empty set.
	 */
	public PropertySet() {
	}

	@Override
	public <T> void set(Prop<T> key, T value) {
		d_data.put(key.key, value);
	}

	@Override
	public String toString() {
		return d_data.toString();
	}
}
