/*
 * Caches one CanvasStore per triple of data, resource and transcode classes. put records a null
 * transcoder as the shared emptyTranscoder. A triple known to have none can therefore be cached
 * and recognised with isDefault, which a triple never stored cannot. Lookups borrow a reusable key
 * through keyRef and return it afterwards, and map access is guarded by a lock on the map.
 */
package app.registry;

import transcode.ListPool;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import collection.ArrayMap;
import util.MultiClassKey;
import engine.CanvasStore;
import engine.DecodePath;

public class TranscodeCache {
    private static final CanvasStore<?, ?, ?> emptyTranscoder;
    private final ArrayMap<MultiClassKey, CanvasStore<?, ?, ?>> transcoders = new ArrayMap<>();
    private final AtomicReference<MultiClassKey> keyRef = new AtomicReference<>();

    static {
        // Built once when the class loads, so every null put stores this same instance.
        DecodePath decodePath = new DecodePath(Object.class, Object.class, Object.class,
                Collections.emptyList(), new ListPool(), null);

        emptyTranscoder = new CanvasStore<>(Object.class, Object.class, Object.class,
                Collections.singletonList(decodePath), null);
    }

    private MultiClassKey getKey(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
        // If another thread holds the shared key, a new one is made; either way, all three classes
        // are overwritten before the key is used.
        MultiClassKey multiClassKey = keyRef.getAndSet(null);
        MultiClassKey multiClassKey2;
        if (multiClassKey == null) {
            multiClassKey2 = new MultiClassKey();
        } else {
            multiClassKey2 = multiClassKey;
        }
        multiClassKey2.set(dataClass, resourceClass, transcodeClass);
        return multiClassKey2;
    }

    public <Data, TResource, Transcode> CanvasStore<Data, TResource, Transcode> get(Class<Data> cls, Class<TResource> cls2, Class<Transcode> cls3) {
        MultiClassKey key = getKey(cls, cls2, cls3);
        CanvasStore canvasStore;
        synchronized (this.transcoders) {
            canvasStore = this.transcoders.get(key);
        }
        this.keyRef.set(key);
        return canvasStore;
    }

    public boolean isDefault(CanvasStore<?, ?, ?> transcoder) {
        return emptyTranscoder.equals(transcoder);
    }

    public void put(Class<?> cls, Class<?> cls2, Class<?> cls3, CanvasStore<?, ?, ?> transcoder) {
        synchronized (this.transcoders) {
            ArrayMap<MultiClassKey, CanvasStore<?, ?, ?>> arrayMap = this.transcoders;
            // A new key is stored because the reusable key is rewritten on later lookups.
            MultiClassKey multiClassKey = new MultiClassKey(cls, cls2, cls3);
            CanvasStore canvasStore = transcoder;
            if (transcoder == null) {
                canvasStore = emptyTranscoder;
            }
            arrayMap.put(multiClassKey, canvasStore);
        }
    }
}
