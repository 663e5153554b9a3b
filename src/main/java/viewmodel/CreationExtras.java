package viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes an advanced set of parameters used to instantiate a new [ViewModel] instance through a
 * factory.
 */
public abstract class CreationExtras {
    /**
     * Insertion-ordered store shared with subclasses through getMap(); MutableCreationExtras
     * copies and writes its entries here.
     */
    private final Map<Key<?>, Object> extras = new LinkedHashMap<>();


    public interface Key<T> {}

    public abstract <T> T get(Key<T> key);

    public final Map<Key<?>, Object> getMap() {
        return this.extras;
    }

    // static object implementation
    public static final class Empty extends CreationExtras {

        public static final Empty INSTANCE;

        private Empty() {
        }

        /**
         * Answers null for every key; only the single INSTANCE exists.
         */
        @Override
        public <T> T get(Key<T> key) {
            return null;
        }

        static {
            Empty empty = new Empty();
            INSTANCE = empty;
        }
    }
}
