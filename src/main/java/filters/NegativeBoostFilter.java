/*
 * Inverts each pixel and takes the weighted gray of the inverted colour. It then tints that gray
 * by adding 20 to red and green and taking 20 from blue, clamps the results, and writes opaque
 * pixels back in place.
 */
package filters;

public class NegativeBoostFilter implements PixelFilter {
    @Override
    public void apply(PixelBuffer buf) {
        int[] pixels = buf.getPixels();

        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];

            // Flipping all bits inverts every channel, and the masks below drop the inverted alpha
            // byte. For example, white inverts to 0, which gives red 20, green 20 and blue 0.
            c = ~c;

            int red = (c >> 16) & 0xff;
            int green = (c >> 8) & 0xff;
            int blue = c & 0xff;

            int value = (77 * red + 151 * green + 28 * blue) >> 8;

            // Brighten
            int valRed = value + 20;
            int valGreen = value + 20;
            int valBlue = value - 20;

            valBlue = (valBlue < 0) ? 0 : valBlue;
            valRed = (valRed > 255) ? 255 : valRed;
            valGreen = (valGreen > 255) ? 255 : valGreen;

            pixels[i] = 0xff000000 | (valRed << 16) | (valGreen << 8) | valBlue;
        }
    }
}
