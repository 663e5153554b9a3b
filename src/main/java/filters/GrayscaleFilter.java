package filters;

public class GrayscaleFilter implements PixelFilter {

	/*
	 * This filter turns an image to black and white. The new value for red, green
	 * and blue is the sum of weighted value of the three original color values,
	 * and those weights are based on how our eyes perceive each color. As a
	 * result, green colors are brighter in gray than the red and blue channels.
	 * By converting the RGB values to a single gray value, grayscale color space
	 * is different from other spaces since there is no hue or saturation
	 * component. Each pixel is a shade of gray from black to white.
	 */

	@Override
	public void apply(PixelBuffer buf) {
		int[] pixels = buf.getPixels();
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is ignored and every output pixel is opaque.
			int c = pixels[i];

			int red = (c >> 16) & 0xff;
			int green = (c >> 8) & 0xff;
			// White gives (77+151+28)*255 = 65280, and 65280 >> 8 = 255, so gray never leaves the
			// byte range.
			int blue = (c) & 0xff;

			// Weights sum to 256, so shifting right by 8 divides by 256
			int gray = (int) ((77 * (double) red + 151 * (double) green + 28 * (double) blue)) >> 8;

			// Then we shift left the same value three times, assigning it to the new value
			// for each of the red, green and blue channels, resulting in a shade of grey.
			// Replace colour with grey value
			pixels[i] = 0xff000000 | (gray << 16) | (gray << 8) | gray;
		} 
	}

}
