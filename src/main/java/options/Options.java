/*
 * Stores values chosen for Option keys and adds them to a MessageDigest. update walks the entries
 * by index and lets each Option hash its own value. Lookups fall back to the option's default when
 * no value is set, and equality and hash come from the underlying map.
 */
package options;

import collection.IndexedMap;
import util.IndexedMapImpl;

import java.security.MessageDigest;

public final class Options implements Key {

    private final IndexedMap<Option<?>, Object> values = new IndexedMapImpl<>();


    @Override
    public void update(MessageDigest messageDigest) {
        // The digest depends on the order of the updates, so the map's index order decides the
        // result.
        for (int i = 0; i < values.size(); i++) {
            Option<?> key = values.keyAt(i);
            Object value = values.valueAt(i);
            updateOption(key, value, messageDigest);
        }
    }


    private static <T> void updateOption(Option<T> key, Object value,
                                         MessageDigest md) {
        key.update((T) value, md);
    }


    @SuppressWarnings("unchecked")
    public <T> T get(Option<T> option) {
        // Checking containsKey instead of testing for null means an explicitly set null overrides
        // the default.
        return values.containsKey(option) ? (T) values.get(option) : option.getValue();
    }


    public void putAll(Options options) {
        values.putAll(options.values);
    }


    /**
     * Returns this so that calls can be chained.
     */
    public <T> Options set(Option<T> option, T value) {
        values.put(option, value);
        return this;
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }


    @Override
    public int hashCode() {
        return values.hashCode();
    }


    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }
}
