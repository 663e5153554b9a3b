/*
 * Adds chroma keying and orientation to a capture source. Pixels close to a key colour are made
 * transparent by a ChromaKeyFilter, the frame can be composited over a backdrop image, and it can
 * then be flipped or turned by 180 degrees. Key colour and sensitivity are kept in the preference
 * store and pushed into the filter both at construction and in each setter, so the stored values
 * and the filter stay in step. The backdrop is cached in memory and loaded lazily from a shared
 * backgrounds folder, with a bundled asset as fallback.
 */
package com.welvilin.stopmotionstudio.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Locale;

import app.media.AppUtils;
import app.media.DeviceInfo;
import app.media.MediaFileManager;
import app.media.PreferenceStore;
import app.media.ResolutionPresets;
import app.media.Size2;
import chromakey.ChromaKeyFilter;
import chromakey.ChromaKeySettings;
import filters.PixelBuffer;

public class ChromaKeyCameraController extends CaptureSource
    implements ChromaKeySettings, ImageOrientable {

  private ImageOrientation orientation = ImageOrientation.CAImageOrientationUp;
  /**
   * Off until it is set. While it is false, applyChromaKey passes frames through unchanged.
   */
  private boolean chromaKeyEnabled;
  /**
   * Lazily loaded cache. Null means getBackground will read the file or asset again.
   */
  private Bitmap backdropBitmap;
  ChromaKeyFilter chromaKeyProcessor;

  public ChromaKeyCameraController() {
    chromaKeyProcessor = new ChromaKeyFilter();
    // Keying starts from the stored colour and sensitivity.
    chromaKeyProcessor.setKeyColor(getChromaKeyColor());
    chromaKeyProcessor.tolerance = getChromaKeySensitivity();
  }

  @Override
  public void setChromaKeyColor(int color) {
    // The colour is stored before it is applied, so a new controller picks it up through
    // getChromaKeyColor in its constructor.
    PreferenceStore.getInstance().writeInt("CHROMAKEY_CHROMACOLOR_2", color);
    this.chromaKeyProcessor.setKeyColor(color);
  }

  @Override
  public void setBackground(Bitmap image) {
    try {
      // A null image is ignored, leaving the saved file and the cache as they were. The cache is
      // updated only after the JPEG write returns, so a failed save keeps the old backdrop.
      if (image != null) {
        File path = MediaFileManager.getInstance().getSharedSubdir("backgrounds");
        File f = new File(path.getPath(), "backdrop.jpg");
        MediaFileManager.getInstance()
            .saveAsJpeg(image, ResolutionPresets.fullHd(), 1.0, 0.0f, f.getPath());
        this.backdropBitmap = image;
      }
    } catch (Exception e) {
      // Could not save background image.
      AppUtils.showErrorDialog(context, e, "CACameraControllerExtended", 74);
    }
  }

  @Override
  public Bitmap getBackground() {
    if (this.backdropBitmap == null) {
      File path = MediaFileManager.getInstance().getSharedSubdir("backgrounds");
      File f = new File(path.getPath(), "backdrop.jpg");
      // The saved backdrop is read scaled against a 1920x1080 size. If there is no file or it
      // cannot be read, the bundled default asset is loaded instead.
      backdropBitmap =
          MediaFileManager.getInstance().loadScaledBitmap(f.getPath(), new Size2(1920.0, 1080.0));
      if (backdropBitmap == null) {
        // Load defaults.
        backdropBitmap =
            MediaFileManager.getInstance()
                .loadImageAsset(
                    String.format(Locale.US, "background_%d.jpg", 45),
                    DeviceInfo.getRecommendedResolution());
      }
    }
    return backdropBitmap;
  }

  @Override
  public void setChromaKeySensitivity(float sensitivity) {
    PreferenceStore.getInstance().writeFloat("CHROMAKEY_SENSITIVITY_2", sensitivity);
    this.chromaKeyProcessor.tolerance = sensitivity;
  }

  @Override
  public void release() {
    this.backdropBitmap = null;
    this.chromaKeyEnabled = false;
    super.release();
  }

  protected Bitmap applyChromaKey(Bitmap bitmap, boolean addBackground) {
    // With keying off, the input comes back as is, even when it is null.
    if (!this.isChromaKeyEnabled())
      return bitmap;
    if (bitmap == null) return null;

    PixelBuffer buffer = new PixelBuffer(bitmap, true);
    this.chromaKeyProcessor.apply(buffer);
    Bitmap resultBitmap = buffer.commitPixels();

    if (addBackground) {
      // The backdrop is stretched to the frame size: a 1920x1080 image drawn onto a 640x480 frame
      // fills it exactly. The keyed frame is then drawn on top, so its transparent pixels show the
      // backdrop.
      Bitmap backdrop =
          Bitmap.createBitmap(
              resultBitmap.getWidth(), resultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(backdrop);

      Bitmap bgBitmap = this.getBackground();
      canvas.drawBitmap(
          bgBitmap,
          new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight()),
          new Rect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight()),
          null);
      canvas.drawBitmap(resultBitmap, 0.0f, 0.0f, null);

      return backdrop;
    } else {
      return resultBitmap;
    }
  }

  protected Bitmap applyOrientation(Bitmap image) {
    // Scaling by (-1,-1) equals a 180 degree turn. Left and right orientations fall to the default
    // branch and get back the same bitmap object.
    Matrix matrix = new Matrix();
    switch (this.getOrientation()) {
      case CAImageOrientationDown:
        matrix.setScale(-1, -1);
        break;
      case CAImageOrientationUpMirrored:
        matrix.setScale(-1, 1);
        break;
      case CAImageOrientationDownMirrored:
        matrix.setScale(1, -1);
        break;
      default:
        return image;
    }

    return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
  }

  @Override
  public ImageOrientation getOrientation() {
    return this.orientation;
  }

  @Override
  public int getChromaKeyColor() {
    // Defaults to pure green when nothing is stored.
    return PreferenceStore.getInstance().readInt("CHROMAKEY_CHROMACOLOR_2", Color.GREEN);
  }

  @Override
  public float getChromaKeySensitivity() {
    // Defaults to 0.45 when nothing is stored. The value goes straight into the filter's
    // tolerance.
    return PreferenceStore.getInstance().readFloat("CHROMAKEY_SENSITIVITY_2", 0.45f);
  }

  @Override
  public void attachPreview(FrameLayout imagePreview) {
    super.attachPreview(imagePreview);
  }

  @Override
  public void setOrientation(ImageOrientation orientation) {
    this.orientation = orientation;
  }

  @Override
  public void setChromaKeyEnabled(boolean enabled) {
    this.chromaKeyEnabled = enabled;
  }

  @Override
  public boolean isChromaKeyEnabled() {
    return this.chromaKeyEnabled;
  }
}
