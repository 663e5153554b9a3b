/*
 * Names one option by a non-empty key, carries its default value, and feeds a chosen value into a
 * MessageDigest through an Updater. Equality and hashing use the key alone, so two options with
 * the same key but different defaults or updaters count as the same key in Options. Options made
 * with ofValue or ofKey get an updater that adds nothing to the digest.
 */
package options;

import util.Preconditions;

import java.security.MessageDigest;

public final class Option<T> {

    public interface Updater<T> {

        void update(byte[] keyBytes, T value, MessageDigest messageDigest);
    }

    private final String key;
    private final T value;
    private final Updater<T> updater;
    /**
     * Filled on first use by getKeyBytes; volatile so other threads see the published array. Two
     * threads may both encode the key, which only repeats the same work.
     */
    private volatile byte[] keyBytes;

    public static <T> Option<T> of(String key, T value, Updater<T> updater) {
        return new Option<>(key, value, updater);
    }


    public static <T> Option<T> ofValue(String key, T tvalue) {
        return of(key, tvalue, Option.<T>noOpUpdater());
    }


    public static <T> Option<T> ofKey(String key) {
        // With a null default, Options.get returns null unless a value has been set.
        return of(key, null, Option.<T>noOpUpdater());
    }


    private Option(String key, T value, Updater<T> updater) {
        this.key = Preconditions.checkNotEmpty(key);
        this.value = value;
        this.updater = Preconditions.checkNotNull(updater);
    }


    public T getValue() {
        return value;
    }


    /**
     * o is the value to hash, which may differ from this option's default.
     */
    public void update(T o, MessageDigest messageDigest) {
        updater.update(getKeyBytes(), o, messageDigest);
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }
        return false;
    }


    @Override
    public int hashCode() {
        return key.hashCode();
    }


    @Override
    public String toString() {
        return "Option{" + "key='" + key + '\'' + '}';
    }


    private byte[] getKeyBytes() {
        if (keyBytes == null) {
            keyBytes = key.getBytes(Key.CHARSET);
        }
        return keyBytes;
    }


    private static final Updater<Object> NO_OP_UPDATER = new Updater<Object>() {

        @Override
        public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
        }
    };


    @SuppressWarnings("unchecked")
    private static <T> Updater<T> noOpUpdater() {
        // The cast holds for any T because the shared updater ignores its value.
        return (Updater<T>) NO_OP_UPDATER;
    }
}
