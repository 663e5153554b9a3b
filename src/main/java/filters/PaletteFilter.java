/*
 * Maps each pixel's average brightness through three 256-entry tables built once in the
 * constructor, producing a false-colour image. High averages become red and yellow, middle ones
 * green and cyan, and low ones blue, while the lowest turn black.
 */
package filters;

public class PaletteFilter implements PixelFilter {
	int redLUT[] = new int[256]; // red lookup table
	int grnLUT[] = new int[256]; // green lookup table
	int bluLUT[] = new int[256]; // blue lookup table

	public PaletteFilter() {
		// Each of the six banded loops fills 42 entries, stepping down from the top. This one
		// covers 214..255, where green rises by 6 per step.
		for (int i=0; i<42;i++) {
			redLUT[255-i] = 255;
			grnLUT[255-i] = (int) (i * 6f);
			bluLUT[255-i] = 0;
		}
		
		for (int i=0; i<42;i++) {
			redLUT[213 - i] = 255 - (int) (i * 6f);
			grnLUT[213 - i] = 255; 
			bluLUT[213 - i] = 0;
		}

		for (int i=0; i<42;i++) {
			redLUT[171 - i] = 0;
			grnLUT[171 - i] = 255;
			bluLUT[171 - i] = (int) (i * 6f);
		}

		for (int i=0; i<42;i++) {
			redLUT[129 - i] = 0;
			grnLUT[129 - i] = 255 - (int) (i * 6f);
			bluLUT[129 - i] = 255;
		}
		
		for (int i=0; i<42;i++) {
			redLUT[87 - i] = (int) (i * 1f);
			grnLUT[87 - i] = 0;
			bluLUT[87 - i] = 255;
		}

		for (int i=0; i<42;i++) {
			redLUT[45 - i] = 70 - (int) (i * 1f);
			grnLUT[45 - i] = 0;
			bluLUT[45 - i] = 255 - (i * 6);
		}
		
		// Sets entries 1..13 to black, overwriting the low end of the previous loop; entry 0 keeps
		// its default 0.
		for (int i=242; i<255;i++) {
			redLUT[255-i] = 0;
			grnLUT[255-i] = 0;
			bluLUT[255-i] = 0;
		}
		
		
	}

	@Override
	public void apply(PixelBuffer buf) {
		int[] pixels = buf.getPixels();
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			int red  = (c >> 16) & 0xff;
			int green = (c >> 8) & 0xff;
			int blue = c & 0xff;
	
			// For example, (255, 200, 150) averages to 201, which is index 213 - 12, giving red
			// 183, green 255 and blue 0.
			int intensity = (int) (((double) red + green + blue) / 3.0);
			
			red = redLUT[ intensity];
			green = grnLUT[ intensity];
			blue = bluLUT[ intensity];
	
			pixels[i] = (0xff000000 | (red << 16) | (green << 8) | blue);
		}
	}
}
