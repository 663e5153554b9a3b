/*
 * Stores class lists keyed by a triple of classes, with every map access done under a lock on the
 * map. Lookups reuse one key object held in reusableKey and allocate a new key only when another
 * thread is using it.
 */
package app.registry;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import collection.ArrayMap;
import util.MultiClassKey;

public class ClassListCache {
    private final AtomicReference<MultiClassKey> reusableKey = new AtomicReference<>();
    private final ArrayMap<MultiClassKey, List<Class<?>>> cache = new ArrayMap<>();

    public List<Class<?>> getClassList(Class<?> cls, Class<?> cls2, Class<?> cls3) {
        // getAndSet(null) gives this call sole use of the key until it is handed back after the
        // lookup.
        MultiClassKey multiClassKey = this.reusableKey.getAndSet(null);
        if (multiClassKey == null) {
            multiClassKey = new MultiClassKey(cls, cls2, cls3);
        } else {
            multiClassKey.set(cls, cls2, cls3);
        }
        List<Class<?>> list = null;
        synchronized (this.cache) {
            list = this.cache.get(multiClassKey);
        }
        this.reusableKey.set(multiClassKey);
        return list;
    }

    public void putClassList(Class<?> cls, Class<?> cls2, Class<?> cls3, List<Class<?>> list) {
        synchronized (this.cache) {
            // A fresh key is stored because the reusable one is overwritten on the next lookup.
            this.cache.put(new MultiClassKey(cls, cls2, cls3), list);
        }
    }
}
