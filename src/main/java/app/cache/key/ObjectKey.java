/*
 * Wraps one non-null object as a Glide cache key: equals and hashCode delegate to the wrapped
 * object for in-memory matching, while the disk-cache digest is fed from its toString text encoded
 * in Key.CHARSET.
 */
package app.cache.key;

import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

/**
 * A key implementation for a
 * single
 * {@link Object}.
 */
public final class ObjectKey implements Key {

    private final Object object;

    public ObjectKey(Object object) {
        this.object = Preconditions.checkNotNull(object);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return object.equals(other.object);
        }
        return false;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Objects whose toString output matches give the same disk digest, even when equals tells
        // them apart.
        messageDigest.update(object.toString().getBytes(Key.CHARSET));
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{" + "object=" + object + '}';
    }
}
