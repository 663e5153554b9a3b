/*
 * Converts between the app's property trees and dd-plist's NS objects, in both directions, by
 * recursing through dictionaries and arrays down to scalars. toXml renders a tree through toNS,
 * and parse feeds the parser's result to fromNS. No state is shared. A round trip is not exact:
 * dates come back as numbers, data comes back as strings, and a null array slot comes back as an
 * empty string.
 */
package properties;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.util.Map;

/** Converts PropertyMap/CanvasArray/CanvasValue trees to and from dd-plist's NS* objects. */
public final class PlistCodec {

    private PlistCodec() {
    }

    public static NSObject toNS(Object o) {
        if (o instanceof PropertyMap) {
            NSDictionary d = new NSDictionary();
            for (Map.Entry<String, Object> e : ((PropertyMap) o).entrySet()) {
                d.put(e.getKey(), toNS(e.getValue()));
            }
            return d;
        }
        if (o instanceof CanvasArray) {
            CanvasArray a = (CanvasArray) o;
            // The NSArray is built at its final size, and the loop fills every slot.
            NSArray n = new NSArray(a.count());
            for (int i = 0; i < a.count(); i++) n.setValue(i, toNS(a.objectAt(i)));
            return n;
        }
        if (o instanceof CanvasValue) {
            Object v = ((CanvasValue) o).getObject();
            if (v instanceof Boolean) return new NSNumber((Boolean) v);
            if (v instanceof Long) return new NSNumber((Long) v);
            if (v instanceof Double) return new NSNumber((Double) v);
            return new NSString((String) v);
        }
        if (o == null) return new NSString(""); // plists have no null; an unset slot reads back as ""
        // Plain Java values such as an Integer or a String are wrapped first, then converted by
        // one more call. For example, Integer 5 becomes a CanvasValue holding 5L and then an
        // NSNumber. An unsupported type makes wrap throw IllegalArgumentException.
        return toNS(CanvasArray.wrap(o));
    }

    public static Object fromNS(NSObject o) {
        if (o instanceof NSDictionary) {
            PropertyMap m = new PropertyMap();
            for (Map.Entry<String, NSObject> e : ((NSDictionary) o).entrySet()) {
                m.put(e.getKey(), fromNS(e.getValue()));
            }
            return m;
        }
        if (o instanceof NSArray) {
            NSObject[] items = ((NSArray) o).getArray();
            CanvasArray a = new CanvasArray(items.length);
            for (int i = 0; i < items.length; i++) a.set(i, fromNS(items[i]));
            return a;
        }
        if (o instanceof NSNumber) {
            NSNumber n = (NSNumber) o;
            if (n.isBoolean()) return new CanvasValue(n.boolValue());
            // Integer numbers stay Long, so that longValue reads them back exactly.
            if (n.isInteger()) return new CanvasValue(n.longValue());
            return new CanvasValue(n.doubleValue());
        }
        if (o instanceof NSString) return new CanvasValue(((NSString) o).getContent());
        // A date becomes whole seconds since the epoch; the division drops the milliseconds.
        if (o instanceof NSDate) return new CanvasValue(((NSDate) o).getDate().getTime() / 1000L);
        // Binary data becomes its Base64 text.
        if (o instanceof NSData) return new CanvasValue(((NSData) o).getBase64EncodedData());
        return o == null ? null : new CanvasValue(o.toString());
    }

    public static String toXml(Object o) {
        return toNS(o).toXMLPropertyList();
    }

    /** Parses XML, binary or ASCII property list bytes; returns null when they are not one. */
    public static Object parse(byte[] bytes) {
        try {
            return fromNS(PropertyListParser.parse(bytes));
        } catch (Exception e) {
            return null;
        }
    }
}
