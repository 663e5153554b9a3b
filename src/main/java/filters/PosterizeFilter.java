/*
 * Cuts each colour channel down to a given number of evenly spaced levels. A 256-entry table built
 * in the constructor is applied to red, green and blue alike.
 */
package filters;

public class PosterizeFilter implements PixelFilter {
    int levels;
    int[] lookup;

    public PosterizeFilter(int levels) {
        this.levels = levels;
        lookup = new int[256];

        if (levels == 1) {
            return; // avoids a division by zero; the table stays all zero
        }

        for (int i = 0; i < 256; i++) {
            // For example, with 4 levels, 100 falls in band 400/256 = 1 and maps to 85, while 255
            // falls in band 3 and maps to 255.
            lookup[i] = (levels * i / 256) * 255 / (levels - 1);
        }
    }

    @Override
    public void apply(PixelBuffer buf) {
        int[] pixels = buf.getPixels();

        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];

            int r = lookup[(c >> 16) & 0xff];
            int g = lookup[(c >> 8) & 0xff];
            int b = lookup[c & 0xff];

            pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
    }
}
