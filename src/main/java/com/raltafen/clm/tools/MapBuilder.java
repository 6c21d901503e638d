/*
 * Builds HashMap instances fluently: each static map call creates a new InternalMap, whose map
 * methods add entries and return that same map so calls chain.
 */
package com.raltafen.clm.tools;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private MapBuilder() {
		// Stops instantiation, even through reflection.
		throw new UnsupportedOperationException();
	}

	public static <K, V> InternalMap<K, V> map(K key, V value) {
		return new InternalMap<K, V>().map(key, value);
	}

	public static <K, V> InternalMap<K, V> map(Map<K, V> map) {
		return new InternalMap<K, V>().map(map);
	}

	public static class InternalMap<K, V> extends HashMap<K, V> {

		public InternalMap<K, V> map(K key, V value) {
			// A repeated key replaces its earlier value.
			put(key, value);
			return this;
		}

		public InternalMap<K, V> map(Map<? extends K, ? extends V> map) {
			putAll(map);
			return this;
		}

	}

}
