package properties;

import java.util.ArrayList;
import java.util.List;

/**
 * An array of a property list. {@code new CanvasArray(n)} holds n empty slots that the callers
 * fill with {@code set(i, v)}; String, Number and Boolean values are wrapped in a CanvasValue,
 * PropertyMap, CanvasArray and CanvasValue are stored as they are.
 */
public class CanvasArray {

    private final List<Object> items;

    public CanvasArray(int size) {
        items = new ArrayList<>(Math.max(size, 0));
        for (int i = 0; i < size; i++) items.add(null);
    }

    static Object wrap(Object o) {
        if (o == null || o instanceof PropertyMap || o instanceof CanvasArray || o instanceof CanvasValue) return o;
        CanvasValue v = CanvasValue.of(o);
        if (v != null) return v;
        throw new IllegalArgumentException("Not a property list value: " + o.getClass().getName());
    }

    public int count() { return items.size(); }
    public int size() { return items.size(); }

    public Object objectAt(int i) { return items.get(i); }
    public Object objectAtIndex(int i) { return items.get(i); }
    public Object get(int i) { return items.get(i); }
    public Object getValue(int i) { return items.get(i); }

    /** Sets slot i, growing the array with empty slots when i is past its end. */
    public void set(int i, Object v) {
        while (items.size() <= i) items.add(null);
        items.set(i, wrap(v));
    }
    public void setObjectAt(int i, Object v) { set(i, v); }
    public void setValue(int i, Object v) { set(i, v); }

    @Override
    public boolean equals(Object o) {
        return o instanceof CanvasArray && items.equals(((CanvasArray) o).items);
    }

    @Override
    public int hashCode() { return items.hashCode(); }

    @Override
    public String toString() { return items.toString(); }
}
