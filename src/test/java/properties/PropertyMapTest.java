/*
 * Round-trips a nested property map through its plist XML text and DictionaryLoader, then checks
 * that equality, hash code and checksum agree and that typed values read back as ints, booleans,
 * longs and strings. It also checks that text which is not a plist parses to null.
 */
package properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import dictionary.DictionaryLoader;

public class PropertyMapTest {

    @Test
    public void serializedMapReadsBackEqual() {
        PropertyMap frame = new PropertyMap();
        frame.putValue("UID", "a-b");
        frame.putValue("DURATION", 3);
        frame.put("IS_FRAME_PAUSED_FOR_AUDIO", new CanvasValue(true));
        // A two-slot array mixing a nested map with a plain number, so the round trip covers both
        // kinds of entry.
        CanvasArray data = new CanvasArray(2);
        data.setObjectAt(0, frame);
        data.set(1, 0.25);
        PropertyMap list = new PropertyMap();
        list.putValue("FRAMELIST_VERSION", 4.0);
        list.putValue("RecordDateCreated", 1700000000L);
        list.put("FRAMELIST_DATA", data);

        String xml = list.serialize();
        assertTrue(xml.contains("<plist"));
        PropertyMap back = (PropertyMap) DictionaryLoader.parseStream(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        // The parsed copy is a separate object, so these checks compare by content.
        assertEquals(list, back);
        assertEquals(list.hashCode(), back.hashCode());
        assertEquals(list.checksum(), back.checksum());
        PropertyMap f = (PropertyMap) ((CanvasArray) back.get("FRAMELIST_DATA")).objectAtIndex(0);
        assertEquals(3, ((CanvasValue) f.get("DURATION")).intValue());
        assertTrue(((CanvasValue) f.get("IS_FRAME_PAUSED_FOR_AUDIO")).boolValue());
        assertEquals("a-b", f.get("UID").toString());
        assertEquals(1700000000L, ((CanvasValue) back.get("RecordDateCreated")).longValue());

        // Changing a value in the parsed copy changes its hash, so the hash follows the contents
        // all the way into the nested array.
        f.putValue("DURATION", 4);
        assertNotEquals(list.hashCode(), back.hashCode());
    }

    @Test
    public void unreadableTextGivesNull() {
        // Text that is not a plist gives null rather than an exception.
        assertNull(DictionaryLoader.parseStream(new ByteArrayInputStream("not a plist".getBytes(StandardCharsets.UTF_8))));
    }
}
