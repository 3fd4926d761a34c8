/*
 * Holds at most maxSize entries in a LinkedHashMap, dropping the eldest entry after any put that
 * goes over the limit.
 */
package com.galsario.http.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> {

    private LinkedHashMap<K, V> map;

    public LruCache(int maxSize) {
        this.map = new LinkedHashMap<K, V>(maxSize) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > maxSize;
            }
        };
    }

    public V get(K key) {
        // Returns null for a missing key and for a key stored with a null value alike.
        return map.containsKey(key) ? map.get(key) : null;
    }

    public void put(K key, V value) {
        map.put(key, value);
    }
}
