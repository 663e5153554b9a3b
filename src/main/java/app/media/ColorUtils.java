package app.media;

import android.graphics.Color;

import properties.CanvasValue;
import properties.PropertyMap;

import java.util.Arrays;
import java.util.List;

/**
 * Helper class to format color objects and values.
 */
public class ColorUtils {

    /**
     * Parse a hex tring into a color object.
     * @param color the color (need format #FFFFFF)
     * @return the resulting color value.
     */
    public static int parseHexColor(String color) {
        // Expects a "#RRGGBB" or "#AARRGGBB" string. Unknown formats throw
        // IllegalArgumentException.
        return Color.parseColor(color);
    }

    /**
     * Convert a color object map into a color value.
     * @param color the color map to convert.
     * @return the color value.
     */
    public static int fromColorMap(PropertyMap color) {
        // Components are floats from 0 to 1, scaled to 0–255 and truncated, e.g. 0.5 gives 127.
        // All four keys must be present.
        int alpha = (int)(((CanvasValue)color.get("alpha")).getFloatValue() * 255);
        int red = (int)(((CanvasValue)color.get("red")).getFloatValue() * 255);
        int green = (int)(((CanvasValue)color.get("green")).getFloatValue() * 255);
        int blue = (int)(((CanvasValue)color.get("blue")).getFloatValue() * 255);
        return Color.argb(alpha,red,green,blue);
    }

    /**
     * Convert a color value into a color object map.
     * @param color the color value to convert.
     * @return the map object.
     */
    public static PropertyMap toColorMap(int color) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        PropertyMap dictionary = new PropertyMap();
        // The inverse of fromColorMap. Each channel is divided by 255, e.g. 255 gives 1.0.
        dictionary.putFloat("alpha",alpha/255.0f);
        dictionary.putFloat("red",red/255.0f);
        dictionary.putFloat("blue",blue/255.0f);
        dictionary.putFloat("green",green/255.0f);
        return dictionary;
    }

    /**
     * Get the supported color presets.
     * @return list of preset colors.
     */
    public static List<String> getPresetColors() {
        // Arrays.asList returns a fixed-size list, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList("#e44913",
                "#fdb632",
                "#287f88",
                "#6a8013",
                "#b88faa",
                "#000000",
                "#ffffff",
                "#00ffff",
                "#ff00ff",
                "#5c5cff",
                "#ffff00",
                "#ff0000",
                "#1abc9c",
                "#16a085",
                "#2ecc71",
                "#27ae60",
                "#3498db",
                "#2980b9",
                "#9b59b6",
                "#8e44ad",
                "#f1c40f",
                "#f39c12",
                "#e67e22",
                "#d35400",
                "#e74c3c",
                "#c0392b",
                "#ecf0f1",
                "#bdc3c7",
                "#95a5a6",
                "#7f8c8d",
                "#34495e",
                "#2c3e50"
        );
    }

    /**
     * Convert a color value to an hex string.
     * @param color the color to convert.
     * @return the hex string.
     */
    public static String toHexString(int color) throws NullPointerException {

        // Alpha is dropped and the result is padded to six lowercase digits. For example,
        // 0xFF0000FF gives "ff", which becomes "#0000ff".
        String rgb = Integer.toHexString(color & 0x00ffffff);

        if (rgb.length() < 6) {
            String prefix = "000000".substring(0, 6 - rgb.length());
            rgb = prefix + rgb;
        }

        return "#" + rgb;
    }
}
