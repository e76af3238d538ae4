/*
 * Stand-in for the maker's utility library class thunderheadeng.util.LinkedIdentityHashMap: a
 * small working replacement with only the members this project calls.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that compares keys by identity (==) and keeps insertion order, so equal but distinct
 * keys stay separate entries. Its views' iterators support remove().
 */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<IdKey<K>, V> d_map = new LinkedHashMap<>();
	private transient Set<Map.Entry<K, V>> d_entries;

	/**
	 * An empty map.
	 */
	public LinkedIdentityHashMap() {
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return d_map.containsKey(new IdKey<>(key));
	}

	@Override
	public V get(Object key) {
		return d_map.get(new IdKey<>(key));
	}

	@Override
	public V put(K key, V value) {
		return d_map.put(new IdKey<>(key), value);
	}

	@Override
	public V remove(Object key) {
		return d_map.remove(new IdKey<>(key));
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		if (d_entries == null) {
			d_entries = new AbstractSet<Map.Entry<K, V>>() {
				@Override
				public Iterator<Map.Entry<K, V>> iterator() {
					final Iterator<Map.Entry<IdKey<K>, V>> it = d_map.entrySet().iterator();
					return new Iterator<Map.Entry<K, V>>() {
						@Override
						public boolean hasNext() {
							return it.hasNext();
						}

						@Override
						public Map.Entry<K, V> next() {
							final Map.Entry<IdKey<K>, V> e = it.next();
							return new Map.Entry<K, V>() {
								@Override
								public K getKey() {
									return e.getKey().key;
								}

								@Override
								public V getValue() {
									return e.getValue();
								}

								@Override
								public V setValue(V value) {
									return e.setValue(value);
								}

								@Override
								public boolean equals(Object o) {
									if (!(o instanceof Map.Entry)) return false;
									Map.Entry<?, ?> that = (Map.Entry<?, ?>) o;
									return that.getKey() == getKey() && java.util.Objects.equals(that.getValue(), getValue());
								}

								@Override
								public int hashCode() {
									return System.identityHashCode(getKey()) ^ java.util.Objects.hashCode(getValue());
								}
							};
						}

						@Override
						public void remove() {
							it.remove();
						}
					};
				}

				@Override
				public int size() {
					return d_map.size();
				}

				@Override
				public void clear() {
					d_map.clear();
				}
			};
		}
		return d_entries;
	}

	/**
	 * A key wrapper whose equality is the identity of the key.
	 */
	private static final class IdKey<K> implements Serializable {
		private static final long serialVersionUID = 1L;
		final K key;

		@SuppressWarnings("unchecked")
		IdKey(Object key) {
			this.key = (K) key;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof IdKey && ((IdKey<?>) o).key == key;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(key);
		}
	}
}
