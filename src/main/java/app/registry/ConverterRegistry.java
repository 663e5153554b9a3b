/*
 * Collects converters under string keys and answers which converters, or which result classes,
 * apply to a given data class and requested result class. Lookups visit keys in orderedKeys order
 * and, within a key, entries in registration order. setKeyOrder changes that order. Every public
 * method is synchronized on the registry.
 */
package app.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import options.Converter;

public class ConverterRegistry {
    private final List<String> orderedKeys = new ArrayList<>();
    private final Map<String, List<Entry<?, ?>>> entriesByKey = new HashMap<>();

    private synchronized List<Entry<?, ?>> getOrCreateEntries(String str) {
        // The first use of a key appends it to the end of the order.
        if (!this.orderedKeys.contains(str)) {
            this.orderedKeys.add(str);
        }
        List<Entry<?, ?>> list = this.entriesByKey.get(str);
        if (list == null) {
            list = new ArrayList<>();
            this.entriesByKey.put(str, list);
        }
        return list;
    }

    public synchronized <T, R> void register(String str, Converter<T, R> converter, Class<T> cls, Class<R> cls2) {
        getOrCreateEntries(str).add(new Entry<>(cls, cls2, converter));
    }

    private static class Entry<T, R> {
        private final Class<T> dataClass;
        final Converter<T, R> converter;
        final Class<R> resourceClass;

        public Entry(Class<T> cls, Class<R> resourceClass, Converter<T, R> converter) {
            this.dataClass = cls;
            this.resourceClass = resourceClass;
            this.converter = converter;
        }

        public boolean matches(Class<?> cls, Class<?> cls2) {
            // The data class must be the entry's class or a subtype of it, and the requested class
            // must be the entry's result class or a supertype of it. For example, an entry for
            // (Object, String) matches a request for (Integer, CharSequence).
            return this.dataClass.isAssignableFrom(cls) && cls2.isAssignableFrom(this.resourceClass);
        }
    }

    public synchronized <T, R> List<Converter<T, R>> getConverters(Class<T> cls, Class<R> resourceClass) {
        ArrayList arrayList = new ArrayList();
        for (String list2 : this.orderedKeys) {
            List<Entry<?, ?>> list = this.entriesByKey.get(list2);
            // Keys named in setKeyOrder may have no entries yet, so a key can map to null here.
            if (list != null) {
                for (Entry entry : list) {
                    if (entry.matches(cls, resourceClass)) {
                        arrayList.add(entry.converter);
                    }
                }
            }
        }
        return arrayList;
    }

    public synchronized <T, R> List<Class<R>> getResourceClasses(Class<T> cls, Class<R> resourceClass) {
        ArrayList arrayList = new ArrayList();
        for (String list2 : this.orderedKeys) {
            List<Entry<?, ?>> list = this.entriesByKey.get(list2);
            if (list != null) {
                for (Entry entry : list) {
                    // Each result class appears once, at the position of its first match.
                    if (entry.matches(cls, resourceClass) && !arrayList.contains(entry.resourceClass)) {
                        arrayList.add(entry.resourceClass);
                    }
                }
            }
        }
        return arrayList;
    }

    public synchronized void setKeyOrder(List<String> list) {
        // The listed keys come first, in the given order, followed by the previously known keys
        // that were not listed, in their old order. For example, old [a, b, c] with list [c, x]
        // becomes [c, x, a, b].
        List<String> arrayList = new ArrayList(this.orderedKeys);
        this.orderedKeys.clear();
        for (String list2 : list) {
            this.orderedKeys.add(list2);
        }
        for (String str : arrayList) {
            if (!list.contains(str)) {
                this.orderedKeys.add(str);
            }
        }
    }
}
