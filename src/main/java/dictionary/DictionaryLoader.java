package dictionary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import properties.PlistCodec;

/**
 * Reads property lists (XML, binary or ASCII) into PropertyMap, CanvasArray and CanvasValue
 * trees. Returns null for a missing or unreadable file.
 */
public final class DictionaryLoader {

    private DictionaryLoader() {
    }

    public static Object parseFile(File file) {
        if (file == null || !file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            return parseStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static Object parseStream(InputStream in) {
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return PlistCodec.parse(out.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }
}
