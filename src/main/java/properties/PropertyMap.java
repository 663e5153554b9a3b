package properties;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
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
    public void putInt(String key, int value) { put(key, new CanvasValue(value)); }
    public void putFloat(String key, float value) { put(key, new CanvasValue(value)); }

    /** The CanvasValue, CanvasArray or PropertyMap under key, or null. */
    public Object get(String key) { return entries.get(key); }
    public Object getValue(String key) { return entries.get(key); }
    public Object objectForKey(String key) { return entries.get(key); }

    public boolean hasKey(String key) { return entries.containsKey(key); }
    public boolean containsKey(String key) { return entries.containsKey(key); }
    public boolean contains(String key) { return entries.containsKey(key); }

    public Object removeKey(String key) { return entries.remove(key); }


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

    @Override
    public boolean equals(Object o) {
        return o instanceof PropertyMap && entries.equals(((PropertyMap) o).entries);
    }

    @Override
    public int hashCode() { return entries.hashCode(); }

    @Override
    public String toString() { return entries.toString(); }
}
