/*
 * Keeps encoders in registration order and returns the first whose data class is the requested
 * class or a supertype of it, or null when none match. Registration order decides ties: an encoder
 * registered for Object before one for String is the one returned for String.
 */
package app.registry;

import java.util.ArrayList;
import java.util.List;

import options.Transformation;

public class EncoderRegistry {
    private final List<Encoder<?>> encoders = new ArrayList<>();

    public synchronized <Z> void register(Class<Z> cls, Transformation<Z> encoder) {
        this.encoders.add(new Encoder<>(cls, encoder));
    }

    private static final class Encoder<T> {
        private final Class<T> dataClass;
        final Transformation<T> encoder;

        Encoder(Class<T> cls, Transformation<T> encoder) {
            this.dataClass = cls;
            this.encoder = encoder;
        }

        boolean handles(Class<?> cls) {
            return this.dataClass.isAssignableFrom(cls);
        }
    }

    public synchronized <Z> Transformation<Z> getEncoder(Class<Z> cls) {
        int subsystem = this.encoders.size();
        for (int i = 0; i < subsystem; i++) {
            Encoder encoder = this.encoders.get(i);
            if (encoder.handles(cls)) {
                return encoder.encoder;
            }
        }
        return null;
    }
}
