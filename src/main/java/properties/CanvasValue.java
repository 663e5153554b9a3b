package properties;

/**
 * One scalar of a property list: a boolean, an integer, a real number or a string. Numbers and
 * strings convert into each other on read, as the files are read back untyped.
 */
public class CanvasValue {

    private final Object value; // Boolean, Long, Double or String

    public CanvasValue(boolean v) { this.value = v; }
    public CanvasValue(int v) { this.value = (long) v; }
    public CanvasValue(long v) { this.value = v; }
    public CanvasValue(double v) { this.value = v; }
    public CanvasValue(float v) { this.value = (double) v; }
    public CanvasValue(String v) { this.value = v == null ? "" : v; }

    /** Wraps String, Number, Boolean and Character; returns null for anything else. */
    public static CanvasValue of(Object o) {
        if (o instanceof CanvasValue) return (CanvasValue) o;
        if (o instanceof Boolean) return new CanvasValue((boolean) (Boolean) o);
        if (o instanceof Double || o instanceof Float) return new CanvasValue(((Number) o).doubleValue());
        if (o instanceof Number) return new CanvasValue(((Number) o).longValue());
        if (o instanceof String || o instanceof Character) return new CanvasValue(o.toString());
        return null;
    }

    /** The wrapped Boolean, Long, Double or String. */
    public Object getObject() { return value; }

    public double doubleValue() {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Boolean) return (Boolean) value ? 1.0 : 0.0;
        try {
            return Double.parseDouble(((String) value).trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public long longValue() {
        if (value instanceof Long) return (Long) value;
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return (long) doubleValue();
            }
        }
        return (long) doubleValue();
    }

    public int intValue() { return (int) longValue(); }
    public float floatValue() { return (float) doubleValue(); }

    public boolean boolValue() {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) {
            String s = ((String) value).trim();
            return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || doubleValue() != 0.0;
        }
        return doubleValue() != 0.0;
    }

    public int asInt() { return intValue(); }
    public int getInt() { return intValue(); }
    public float asFloat() { return floatValue(); }
    public float getFloat() { return floatValue(); }
    public float getFloatValue() { return floatValue(); }

    /** The raw text: the string itself, or the number or boolean as Java prints it. */
    @Override
    public String toString() { return String.valueOf(value); }

    @Override
    public boolean equals(Object o) {
        return o instanceof CanvasValue && value.equals(((CanvasValue) o).value);
    }

    @Override
    public int hashCode() { return value.hashCode(); }
}
