/*
 * Stand-in for the maker's utility library class thunderheadeng.util.ListMap: a small working
 * replacement with only the members this project calls.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A small insertion-ordered map backed by a list of entries; equals follows the Map contract.
 */
public class ListMap<K, V> extends AbstractMap<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<AbstractMap.SimpleEntry<K, V>> d_entries = new ArrayList<>();

	/**
	 * An empty map.
	 */
	public ListMap() {
	}

	@Override
	public V put(K key, V value) {
		for (AbstractMap.SimpleEntry<K, V> e : d_entries) {
			if (Objects.equals(e.getKey(), key)) {
				return e.setValue(value);
			}
		}
		d_entries.add(new AbstractMap.SimpleEntry<>(key, value));
		return null;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<AbstractMap.SimpleEntry<K, V>> it = d_entries.iterator();
				return new Iterator<Map.Entry<K, V>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Map.Entry<K, V> next() {
						return it.next();
					}

					@Override
					public void remove() {
						it.remove();
					}
				};
			}

			@Override
			public int size() {
				return d_entries.size();
			}
		};
	}
}
