/*
 * Swaps the red and blue channels of every pixel in place and forces alpha to opaque.
 */
package filters;

public class RedBlueSwapFilter implements PixelFilter {

    @Override
    public void apply(PixelBuffer buf) {
        int[] pixels = buf.getPixels();

        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];

            int alpha = 0xff000000;
            int blue = p & 0x000000ff;
            int green = p & 0x0000ff00;
            // Red is masked to a non-negative value, so shifting it right yields 0..255. For
            // example, 0x80123456 becomes 0xff563412.
            int red = p & 0x00ff0000;

            // Swap red and blue
            pixels[i] = alpha | (blue << 16) | green | (red >> 16);
        }
    }
}
