package app.media;

import java.util.HashMap;
import java.util.Map;

/**
 * A process-wide table of objects handed to the next activity (the open project under
 * "CAProject"). Unlike {@link ObjectRegistry}, {@link #put(String, Object)} takes the key first.
 */
public final class SyncObjectRegistry {

    private static final SyncObjectRegistry INSTANCE = new SyncObjectRegistry();

    private final Map<String, Object> objects = new HashMap<>();

    private SyncObjectRegistry() {
    }

    public static SyncObjectRegistry getInstance() { return INSTANCE; }

    public synchronized void put(String key, Object value) { objects.put(key, value); }
    public synchronized Object get(String key) { return objects.get(key); }
}
