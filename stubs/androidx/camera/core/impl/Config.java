// Stand-in for CameraX's androidx.camera.core.impl.Config (CameraX is not served here): a read-only
// set of options keyed by id, with the members the project's files call.
package androidx.camera.core.impl;

import java.util.Set;

public interface Config {

    boolean containsOption(Option<?> id);

    <ValueT> ValueT retrieveOption(Option<ValueT> id);

    <ValueT> ValueT retrieveOption(Option<ValueT> id, ValueT valueIfMissing);

    <ValueT> ValueT retrieveOptionWithPriority(Option<ValueT> id, OptionPriority priority);

    /** Calls the matcher for each option whose id starts with idSearchString until it returns false. */
    void findOptions(String idSearchString, OptionMatcher matcher);

    Set<Option<?>> listOptions();

    OptionPriority getOptionPriority(Option<?> opt);

    Set<OptionPriority> getPriorities(Option<?> option);

    enum OptionPriority {
        ALWAYS_OVERRIDE,
        REQUIRED,
        OPTIONAL
    }

    interface OptionMatcher {
        boolean onOptionMatched(Option<?> option);
    }

    /** An option id with the class of its value; options are equal when their ids are. */
    final class Option<T> {
        private final String id;
        private final Class<?> valueClass;
        private final Object token;

        private Option(String id, Class<?> valueClass, Object token) {
            this.id = id;
            this.valueClass = valueClass;
            this.token = token;
        }

        public static <T> Option<T> create(String id, Class<?> valueClass) {
            return new Option<>(id, valueClass, null);
        }

        public static <T> Option<T> create(String id, Class<?> valueClass, Object token) {
            return new Option<>(id, valueClass, token);
        }

        public String getId() {
            return id;
        }

        public Class<?> getValueClass() {
            return valueClass;
        }

        public Object getToken() {
            return token;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Option && id.equals(((Option<?>) o).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return id;
        }
    }
}
