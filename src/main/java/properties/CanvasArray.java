package properties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An array of a property list. {@code new CanvasArray(n)} holds n empty slots that the callers
 * fill with {@code set(i, v)}; String, Number and Boolean values are wrapped in a CanvasValue,
 * PropertyMap, CanvasArray and CanvasValue are stored as they are.
 */
public class CanvasArray implements Iterable<Object> {

    private final List<Object> items;

    public CanvasArray() { this(0); }

    public CanvasArray(int size) {
        items = new ArrayList<>(Math.max(size, 0));
        for (int i = 0; i < size; i++) items.add(null);
    }

    static Object wrap(Object o) {
        if (o == null || o instanceof PropertyMap || o instanceof CanvasArray || o instanceof CanvasValue) return o;
        CanvasValue v = CanvasValue.of(o);
        if (v != null) return v;
        if (o instanceof java.util.Map) return PropertyMap.fromMap((java.util.Map<?, ?>) o);
        if (o instanceof Iterable) {
            CanvasArray a = new CanvasArray();
            for (Object x : (Iterable<?>) o) a.add(x);
            return a;
        }
        if (o instanceof float[]) {
            float[] f = (float[]) o;
            CanvasArray a = new CanvasArray(f.length);
            for (int i = 0; i < f.length; i++) a.set(i, f[i]);
            return a;
        }
        if (o instanceof double[]) {
            double[] d = (double[]) o;
            CanvasArray a = new CanvasArray(d.length);
            for (int i = 0; i < d.length; i++) a.set(i, d[i]);
            return a;
        }
        if (o instanceof int[]) {
            int[] d = (int[]) o;
            CanvasArray a = new CanvasArray(d.length);
            for (int i = 0; i < d.length; i++) a.set(i, d[i]);
            return a;
        }
        throw new IllegalArgumentException("Not a property list value: " + o.getClass().getName());
    }

    public int count() { return items.size(); }
    public int size() { return items.size(); }
    public int length() { return items.size(); }
    public boolean isEmpty() { return items.isEmpty(); }

    public Object objectAt(int i) { return items.get(i); }
    public Object objectAtIndex(int i) { return items.get(i); }
    public Object get(int i) { return items.get(i); }
    public Object getValue(int i) { return items.get(i); }

    public PropertyMap getMap(int i) { return (PropertyMap) items.get(i); }
    public CanvasArray getArray(int i) { return (CanvasArray) items.get(i); }

    /** Sets slot i, growing the array with empty slots when i is past its end. */
    public void set(int i, Object v) {
        while (items.size() <= i) items.add(null);
        items.set(i, wrap(v));
    }
    public void setObjectAt(int i, Object v) { set(i, v); }
    public void setValue(int i, Object v) { set(i, v); }

    public void add(Object v) { items.add(wrap(v)); }
    public void addObject(Object v) { add(v); }
    public void insert(int i, Object v) { items.add(i, wrap(v)); }
    public Object remove(int i) { return items.remove(i); }
    public void clear() { items.clear(); }

    /** The items as they are stored (CanvasValue, PropertyMap, CanvasArray or null). */
    public List<Object> toList() { return new ArrayList<>(items); }

    @Override
    public Iterator<Object> iterator() { return items.iterator(); }

    public String serialize() { return PlistCodec.toXml(this); }

    @Override
    public boolean equals(Object o) {
        return o instanceof CanvasArray && items.equals(((CanvasArray) o).items);
    }

    @Override
    public int hashCode() { return items.hashCode(); }

    @Override
    public String toString() { return items.toString(); }
}
