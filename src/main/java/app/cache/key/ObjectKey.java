package app.cache.key;

import i2.j_2;

import java.security.MessageDigest;

import options.f_2;

/**
 * A key implementation for a
 * single
 * {@link Object}.
 */
public final class ObjectKey implements f_2 {

    private final Object object;

    public ObjectKey(Object object) {
        this.object = j_2.d(object);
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
    public void a(MessageDigest messageDigest) {
        // The digest is fed only the object's toString text, so objects with equal text give equal
        // digests even when equals differs.
        messageDigest.update(object.toString().getBytes(f_2.a));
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
