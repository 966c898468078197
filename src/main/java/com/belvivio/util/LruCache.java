/*
 * Caches up to capacity entries in an insertion-ordered map. When a new key arrives at full
 * capacity, the oldest-inserted key is removed and handed to the eviction listener before the new
 * entry is stored. get does not reorder, so eviction follows insertion order rather than recent
 * use.
 */
package com.belvivio.util;

import com.badlogic.gdx.utils.OrderedMap;

/**
 * Fixed-capacity cache that evicts the earliest inserted entry when full.  Backed by LibGDX OrderedMap.
 */
public class LruCache<K, V> {

    public interface EvictionListener<K,V> {

        void onEvict(K key, V value);
    }

    private int capacity;
    private OrderedMap<K, V> map;
    private EvictionListener<K, V> evictionListener;

    public LruCache(int capacity) {

        this.capacity = capacity;
        map = new OrderedMap<K, V>(capacity, 0.75f);
    }

    public V get(K key) {
        return map.get(key);
    }

    public void setEvictionListener(EvictionListener<K, V> listener) {
        evictionListener = listener;
    }

    public void put(K key, V value) {

        // Overwriting an existing key evicts nothing. With capacity 2, putting a, b, then c
        // removes a.
        if (!map.containsKey(key) && map.size >= capacity) {

            K evictKey = map.orderedKeys().first();
            V evictValue = map.remove(evictKey);

            if (evictionListener != null) {
                evictionListener.onEvict(evictKey, evictValue);
            }
        }

        map.put(key, value);
    }
}
