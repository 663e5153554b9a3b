package filters;

/**
 * Common interface for any pixel effect. To create a new effect, you just
 * create an implementation of PixelFilter, implement the apply() method and
 * get the pixel array from the PixelBuffer. The array is a one-dimensional
 * array of ints, where 0, width, 2*width, etc. starts the rows of pixels.
 */
public interface PixelFilter {
   /**
    * Implementations edit the array from getPixels in place; nothing reaches the bitmap until
    * commitPixels copies it back.
    */
   public void apply(PixelBuffer buf);
}
