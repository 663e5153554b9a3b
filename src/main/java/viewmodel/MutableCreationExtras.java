/*
 * A CreationExtras whose map can be written to. It starts as a copy of another instance's entries,
 * and values are read and set by key with unchecked casts.
 */
package viewmodel;

import n4.g_2;

public final class MutableCreationExtras extends CreationExtras {

    /**
     * putAll copies the entries into this instance's own map, so later sets do not change
     * initialExtras. A null argument would throw.
     */
    public MutableCreationExtras(CreationExtras initialExtras) {
        this.getMap().putAll(initialExtras.getMap());
    }

    // Default-argument bridge: bit 0 of the mask selects the empty extras
    public MutableCreationExtras(CreationExtras initialExtras, int mask, g_2 marker) {
        this((mask & 1) != 0 ? CreationExtras.Empty.INSTANCE : initialExtras);
    }

    /**
     * Passes null with bit 0 set, so the copy comes from Empty.INSTANCE rather than from the null
     * argument.
     */
    public MutableCreationExtras() {
        this(null, 1, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Key<T> key) {
        // Returns null for an absent key. The cast is unchecked, so a type mismatch only shows up
        // where the caller uses the value.
        return (T) this.getMap().get(key);
    }

    /**
     * Setting an existing key replaces its value but keeps its original place in the map's
     * insertion order.
     */
    public final <T> void set(Key<T> key, T t) {
        this.getMap().put(key, t);
    }
}
