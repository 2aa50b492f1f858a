/*
 * Caches values behind SoftReferences so the garbage collector may reclaim them under memory
 * pressure. Each reclaimed reference is enqueued on queue, and cleanCache, called first by
 * containsKey, get and put, removes the matching entries. remove and size do not purge, so size
 * can still count reclaimed values.
 */
package com.galnovio.gfan;

import com.galnovio.gfan.common.util.Utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SoftHashMap<K, V> {

    private final static String TAG = "SoftHashMap";

    private class SoftValue<K, V> extends SoftReference<V> {
        private Object key;

        public SoftValue(K key, V reference, ReferenceQueue<V> q) {
            super(reference, q);
            this.key = key;
        }
    }

    private ReferenceQueue<V> queue = new ReferenceQueue<V>();

    private HashMap<K, SoftValue<K, V>> cache;

    public SoftHashMap() {
        cache = new HashMap<K, SoftValue<K, V>>();
    }
    
    @SuppressWarnings("unchecked")
    private void cleanCache() {
        SoftValue<K, V> value;
        while ((value = (SoftValue<K, V>)queue.poll()) != null) {
            Utils.E(TAG + "  destory class :" + value.key);
            // Removes the entry only if it still holds this exact reference, so a value put again
            // under the same key after the old one was reclaimed survives.
            if (cache.get(value.key) == value) {
                cache.remove(value.key);
            }
            System.gc();
        }
    }
    
    public void clear() {
        if (cache != null) {
            Iterator iter = cache.entrySet().iterator();
            Map.Entry row = null;
            while (iter.hasNext()) {
                row = (Map.Entry)iter.next();
                // References are cleared by hand before the map is emptied. A reference cleared
                // this way is not enqueued, so cleanCache never sees it.
                cache.get(row.getKey()).clear();
            }
        }
        cache.clear();
    }

    public boolean containsKey(K key) {
        cleanCache();
        return cache.containsKey(key);
    }

    public V get(K key) {
        cleanCache();
        SoftValue<K, V> value = cache.get(key);
        if (value != null) {
            // Returns null both for an absent key and for a value that was reclaimed but not yet
            // purged.
            return value.get();
        } else {
            return null;
        }
    }

    public void put(K key, V data) {
        cleanCache();
        SoftValue<K, V> value = new SoftValue<K, V>(key, data, queue);
        cache.put(key, value);
    }

    public void remove(K key) {
        cache.remove(key);
    }

    public int size() {
        return cache.size();
    }

}
