/*
 * Builds HashMap instances through chained calls: each map call adds entries to one InternalMap
 * and returns it, so further entries can follow.
 */
package com.raltafen.clm.beans.tools;

import java.util.HashMap;
import java.util.Map;

/**
 * Aide a construire des map ad hoc.
 *    Map<String,String> map = map("cle1", "val1").map("cle2", "val2").map("cle3", "val3");
 */
public class MapBuilder {

  public static <K, V> InternalMap<K, V> map(K k, V v) {
    return new InternalMap<K, V>().map(k,v);
  }

  public static <K, V> InternalMap<K, V> map(Map m) {
    return new InternalMap<K, V>().map(m);
  }


  public static class InternalMap<K, V> extends HashMap<K, V> {
    public InternalMap<K, V> map(K key, V value) {
      // A repeated key keeps only its latest value, since put replaces it.
      this.put(key, value);
      return this;
    }
    public InternalMap<K, V> map(Map<? extends K, ? extends V> m) {
      this.putAll(m);
      return this;
    }
  }

}
