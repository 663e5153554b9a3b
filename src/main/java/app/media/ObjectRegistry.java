package app.media;

import java.util.HashMap;
import java.util.Map;

/**
 * A process-wide table of objects handed between screens (the pasteboard, painter data). Note the
 * argument order of {@link #put(Object, String)}: the value first, then the key.
 */
public final class ObjectRegistry {

    private static final ObjectRegistry INSTANCE = new ObjectRegistry();

    private final Map<String, Object> objects = new HashMap<>();

    private ObjectRegistry() {
    }

    public static ObjectRegistry getInstance() { return INSTANCE; }

    public synchronized void put(Object value, String key) { objects.put(key, value); }
    public synchronized Object get(String key) { return objects.get(key); }
    public synchronized boolean hasKey(String key) { return objects.containsKey(key); }
}
