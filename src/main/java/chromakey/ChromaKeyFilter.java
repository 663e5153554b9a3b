/*
 * Keys out pixels whose color is close to a chosen key color by making them fully transparent, and
 * makes every other pixel fully opaque, dropping its earlier alpha. setKeyColor must run before
 * apply, otherwise cu and cv stay 0.
 */
package chromakey;

import android.graphics.Color;

import filters.PixelBuffer;
import filters.PixelFilter;

public class ChromaKeyFilter implements PixelFilter {
    public float tolerance = 0.50f;

    private float cu;
    private float cv;

    @Override
    public void apply(PixelBuffer pixelBuffer) {
        int[] pixels = pixelBuffer.getPixels();
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];

            int r = (p >> 16) & 255;
            int g = (p >> 8) & 255;
            int b = p & 255;
            int a = 255;

            float rf = (float) r / 255.0F;
            float gf = (float) g / 255.0F;
            float bf = (float) b / 255.0F;
            float y = (rf * 0.2989F + gf * 0.5866F + bf * 0.1145F);
            float u = cu - 0.7132F * (rf - y);
            float v = cv - 0.5647F * (bf - y);
            // delta is the distance between key and pixel in the scaled red-difference and
            // blue-difference plane; a pixel exactly matching the key color gives 0.
            float delta = (float) Math.sqrt(u * u + v * v);

            // pixels close to the key color become fully transparent
            if (delta > tolerance) {
                a=255;
            } else {
                a=0;
            }

            p = (a << 24) | (r << 16) | (g << 8) | b;
            pixels[i] = p;
        }
    }

    /**
     * For Color.GREEN, y is 0.5866, cu is about -0.418 and cv is about -0.331.
     */
    public void setKeyColor(int c) {
        float rf = (float) Color.red(c) / 255.0F;
        float gf = (float) Color.green(c) / 255.0F;
        float bf = (float) Color.blue(c) / 255.0F;

        float y = 0.2989F * rf + 0.5866F * gf + 0.1145F * bf;
        cu = 0.7132F * (rf - y);
        cv = 0.5647F * (bf - y);
    }
}
