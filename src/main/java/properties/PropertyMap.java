package properties;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A dictionary of a property list, with String keys and CanvasValue, CanvasArray or PropertyMap
 * values. {@link #serialize()} writes it as an XML property list, which
 * {@link dictionary.DictionaryLoader} reads back. Equality and hashCode follow the content.
 */
public class PropertyMap {

    private final Map<String, Object> entries = new LinkedHashMap<>();

    public PropertyMap() {
    }

    /** A PropertyMap of a java.util.Map, its values wrapped as {@link #put} does. */
    public static PropertyMap fromMap(Map<?, ?> map) {
        PropertyMap m = new PropertyMap();
        for (Map.Entry<?, ?> e : map.entrySet()) m.put(String.valueOf(e.getKey()), e.getValue());
        return m;
    }

    /**
     * Stores a PropertyMap, CanvasArray or CanvasValue as it is; String, Number and Boolean
     * values are wrapped in a CanvasValue. A null value removes the key.
     */
    public void put(String key, Object value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, CanvasArray.wrap(value));
        }
    }

    public void putValue(String key, Object value) { put(key, value); }
    public void setValue(String key, Object value) { put(key, value); }
    public void setObject(String key, Object value) { put(key, value); }
    public void putInt(String key, int value) { put(key, new CanvasValue(value)); }
    public void putLong(String key, long value) { put(key, new CanvasValue(value)); }
    public void putFloat(String key, float value) { put(key, new CanvasValue(value)); }
    public void putDouble(String key, double value) { put(key, new CanvasValue(value)); }
    public void putBoolean(String key, boolean value) { put(key, new CanvasValue(value)); }
    public void putString(String key, String value) { put(key, value == null ? null : new CanvasValue(value)); }
    public void putAll(PropertyMap other) { entries.putAll(other.entries); }

    /** The CanvasValue, CanvasArray or PropertyMap under key, or null. */
    public Object get(String key) { return entries.get(key); }
    public Object getValue(String key) { return entries.get(key); }
    public Object objectForKey(String key) { return entries.get(key); }

    public PropertyMap getMap(String key) {
        Object o = entries.get(key);
        return o instanceof PropertyMap ? (PropertyMap) o : null;
    }

    public CanvasArray getArray(String key) {
        Object o = entries.get(key);
        return o instanceof CanvasArray ? (CanvasArray) o : null;
    }

    public String getString(String key) {
        Object o = entries.get(key);
        return o == null ? null : o.toString();
    }

    public String getString(String key, String fallback) {
        Object o = entries.get(key);
        return o instanceof CanvasValue ? o.toString() : fallback;
    }

    public int getInt(String key) { return getInt(key, 0); }

    public int getInt(String key, int fallback) {
        Object o = entries.get(key);
        return o instanceof CanvasValue ? ((CanvasValue) o).intValue() : fallback;
    }

    public long getLong(String key, long fallback) {
        Object o = entries.get(key);
        return o instanceof CanvasValue ? ((CanvasValue) o).longValue() : fallback;
    }

    public float getFloat(String key) { return getFloat(key, 0f); }

    public float getFloat(String key, float fallback) {
        Object o = entries.get(key);
        return o instanceof CanvasValue ? ((CanvasValue) o).floatValue() : fallback;
    }

    public double getDouble(String key, double fallback) {
        Object o = entries.get(key);
        return o instanceof CanvasValue ? ((CanvasValue) o).doubleValue() : fallback;
    }

    public boolean getBoolean(String key, boolean fallback) {
        Object o = entries.get(key);
        return o instanceof CanvasValue ? ((CanvasValue) o).boolValue() : fallback;
    }

    public boolean hasKey(String key) { return entries.containsKey(key); }
    public boolean containsKey(String key) { return entries.containsKey(key); }
    public boolean contains(String key) { return entries.containsKey(key); }

    public Object removeKey(String key) { return entries.remove(key); }
    public Object remove(String key) { return entries.remove(key); }
    public void clear() { entries.clear(); }

    public int count() { return entries.size(); }
    public int size() { return entries.size(); }
    public boolean isEmpty() { return entries.isEmpty(); }

    public Set<String> keySet() { return entries.keySet(); }
    public List<String> allKeys() { return new ArrayList<>(entries.keySet()); }
    public Set<Map.Entry<String, Object>> entrySet() { return entries.entrySet(); }

    /** The map as an XML property list (UTF-8 text). */
    public String serialize() { return PlistCodec.toXml(this); }

    /** A hex MD5 digest of {@link #serialize()}: equal content gives equal checksums. */
    public String checksum() {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(serialize().getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(hashCode());
        }
    }

    /** A deep copy. */
    public PropertyMap copy() {
        return (PropertyMap) PlistCodec.fromXml(serialize());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PropertyMap && entries.equals(((PropertyMap) o).entries);
    }

    @Override
    public int hashCode() { return entries.hashCode(); }

    @Override
    public String toString() { return entries.toString(); }
}
