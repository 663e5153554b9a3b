package app.media;

import java.util.HashMap;
import java.util.Map;

/**
 * This class describes some common resolutions that can be used for exporting movies.
 */
public class ResolutionPresets {

    /**
     * Standard HD resolution
     */
    public static Size2 fullHd() {
        // Each call builds a new Size2, so no instance is shared between callers.
        return new Size2(1920.0, 1080.0);
    }

    /**
     * Square format
     */
    public static Size2 square1280() {
        return new Size2(1280.0, 1280.0);
    }

    /**
     * Cinema Scope format HD
     */
    public static Size2 cinemaScope1080() {
        // Width over height is about 1.85 (1920 / 1038).
        return new Size2(1920.0, 1038.0);
    }

    /**
     * Cinema Scope format SD
     */
    public static Size2 cinemaScope720() {
        // Width over height is about 1.86 (1280 / 688).
        return new Size2(1280.0, 688.0);
    }

    /**
     * Quad HD resolution
     */
    public static Size2 qhd() {
        return new Size2(2560.0, 1440.0);
    }

    /**
     * Half of HD
     */
    public static Size2 nHD() {
        return new Size2(640.0, 360.0);
    }

    /**
     * Ultra HD resolution.
     */
    public static Size2 uhd4k() {
        return new Size2(3840.0, 2160.0);
    }

    /**
     * 3/4 of HD resolution
     */
    public static Size2 fourThree720() {
        return new Size2(960.0, 720.0);
    }

    /**
     * VGA resolution
     */
    public static Size2 vga() {
        return new Size2(640.0, 480.0);
    }

    /**
     * Half of HD square resolution
     */
    public static Size2 square640() {
        return new Size2(640.0, 640.0);
    }

    /**
     * HD resolution
     */
    public static Size2 hd720() {
        return new Size2(1280.0, 720.0);
    }

    /**
     * Ultra-wide format
     */
    public static Size2 ultraWide544() {
        // Width over height is about 2.35 (1280 / 544).
        return new Size2(1280.0, 544.0);
    }

    /**
     * Portrait format
     */
    public static Size2 portrait720() {
        return new Size2(720.0, 1280.0);
    }

    /**
     * Empty size
     */
    public static Size2 empty() {
        // Zero width and height.
        return new Size2(0.0, 0.0);
    }

    /**
     * The size of a copy that keeps the original images (project duplication): none to scale to.
     */
    public static Size2 original() {
        return empty();
    }

    /**
     * The camera preview size before any preview quality scaling.
     */
    public static Size2 defaultPreviewSize() {
        return sd360();
    }

    /**
     * Identical to nHD
     */
    public static Size2 sd360() {
        // Same values as nHD but a separate method, so changing one leaves the other as is.
        return new Size2(640.0, 360.0);
    }

    /**
     * Different quality levels
     */
    public enum VideoQuality {
        SD(0),
        HD(1),
        HQ(2),
        UHDTV(3),
        RAW(4);

        private static Map codeToQuality = new HashMap<>();

        static {
            for (VideoQuality vq : VideoQuality.values()) {
                // Codes are unique; a duplicate code would overwrite the earlier entry.
                codeToQuality.put(vq.code, vq);
            }
        }

        private int code;

        VideoQuality(int code) {
            this.code = code;
        }

        public static VideoQuality fromCode(int code) {
            // An unknown code returns null.
            return (VideoQuality) codeToQuality.get(code);
        }

        public int getCode() {
            return code;
        }
    }
}
