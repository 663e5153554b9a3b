/*
 * Converts each pixel to a weighted gray value and tints it by adding 40 to red and 20 to green
 * and taking 30 from blue, clamping each to 0..255. The result is written back, fully opaque, into
 * the buffer's own array.
 */
package filters;

public class HighlightFilter implements PixelFilter {

    @Override
    public void apply(PixelBuffer buf) {
        int[] pixels = buf.getPixels();

        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];

            int red = (p >> 16) & 0xff;
            int green = (p >> 8) & 0xff;
            int blue = (p) & 0xff;

            // The weights sum to 256, so the gray stays within 0..255. For example, value 230
            // gives red 255 (clamped from 270), green 250 and blue 200.
            int value = (77 * red + 151 * green + 28 * blue) >> 8;

            // Brighten
            int valRed = value + 40;
            int valGreen = value + 20;
            int valBlue = value;

            valRed = (valRed > 255) ? 255 : valRed;
            valGreen = (valGreen > 255) ? 255 : valGreen;

            valBlue = (valBlue > 255) ? 255 : valBlue;
            valBlue = valBlue - 30;
            valBlue = (valBlue < 0) ? 0 : valBlue;
            valBlue = (valBlue > 255) ? 255 : valBlue;

            pixels[i] = 0xff000000 | (valRed << 16) | (valGreen << 8) | valBlue;
        }
    }
}
