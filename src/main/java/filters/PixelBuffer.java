package filters;

import android.graphics.Bitmap;

public class PixelBuffer {
	// These variables are package protected (no specified modifier), so they can
		// be accessed from other objects in the same package without requiring
		// getter methods.
		Bitmap bitmap;
		int[] pixels;

		public PixelBuffer(Bitmap bm) {
			// This copies into a mutable ARGB_8888 bitmap so setPixels works and the caller's
			// bitmap is left alone.
			bitmap = bm.copy(Bitmap.Config.ARGB_8888, true); // mutable
			bitmap.setHasAlpha(false);
			// The array is row-major with width entries per row, matching the stride passed to
			// getPixels and setPixels.
			pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		/**
		 * Filters write only the array; this pushes it into the copy and returns that copy.
		 */
		public Bitmap commitPixels() {
			bitmap.setPixels(pixels,  0,  bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			return bitmap;
		}

  // Returns the pixel array itself, not a copy
		public int[] getPixels() {
			return pixels;
		}

		public int getHeight() {
			return bitmap.getHeight();
		}
		
		public int getWidth() {
			return bitmap.getWidth();
		}
		
	    public PixelBuffer(Bitmap bm, boolean hasAlpha) {
	        bitmap = bm.copy(Bitmap.Config.ARGB_8888, true); // mutable
	        bitmap.setHasAlpha(hasAlpha);
	        pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
	        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
	    }
	}
