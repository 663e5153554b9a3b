/*
 * Adds an on-screen preview to the chroma-key controller. attachPreview stacks three image views
 * in the given frame: a backdrop with a black background, the processed frame, and a centered
 * no-camera placeholder that gives way once the first frame is shown. Frames from a background
 * thread pass through postBitmapToUi, which keys them without a backdrop and hands the result to
 * the UI thread; on screen, the backdrop view shows through the transparent pixels. processAndShow
 * instead builds the captured frame, keyed over the backdrop and oriented, for the capture
 * listener. Setters that touch the views need attachPreview to have run first.
 */
package com.welvilin.stopmotionstudio.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvilin.remotecamera.R;

import app.media.AppLogger;
import app.media.FocusPoint;
import chromakey.ChromaKeyFilter;

public class PreviewChromaKeyCameraController extends ChromaKeyCameraController {

  /**
   * Shown centered until the first preview frame hides it. It is protected so subclasses can show
   * or hide it.
   */
  protected ImageView placeholderImageView;
  private ImageView backdropImageView;
  private ImageView processedImageView;
  private ChromaKeyFilter previewChromaKeyProcessor;
  /**
   * Whether preview frames are keyed and shown in the processed image view (on while chroma key
   * is on); a subclass with a preview of its own hides it meanwhile.
   */
  private boolean renderPreview;

  public boolean isRenderPreview() {
    return renderPreview;
  }

  public void setRenderPreview(boolean renderPreview) {
    this.renderPreview = renderPreview;
  }

  /**
   * Preview frames can be shown once attachPreview() has built the views.
   */
  protected boolean canProcessPreview() {
    return this.processedImageView != null;
  }

  private void showPreviewBitmap(Bitmap bitmap) {
    // A null result, or views cleared by release, make this a no-op for frames that arrive late.
    if (bitmap == null)
      return;
    if (this.processedImageView != null) {
      this.processedImageView.setImageBitmap(bitmap);
      this.processedImageView.setVisibility(View.VISIBLE);
      this.placeholderImageView.setVisibility(View.INVISIBLE);
    }
  }

  private void initChromaKeyProcessor() {
    previewChromaKeyProcessor = new ChromaKeyFilter();
    previewChromaKeyProcessor.setKeyColor(getChromaKeyColor());
    previewChromaKeyProcessor.tolerance = getChromaKeySensitivity();
  }

  protected void postBitmapToUi(Bitmap image) {
    // Keying is per-pixel work, so a call on the main thread is logged and refused rather than
    // allowed to block the UI.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      AppLogger.logError("Warning: This is the main tread. Use background thread!");
      return;
    }
    // No backdrop is added here, because the backdrop view beneath the processed view already
    // supplies it on screen.
    Bitmap chromaKeyImage = this.applyChromaKey(image, false);
    // Posts image buffer back to ui thread.
    if (this.context == null)
      return;
    // runOnUiThread needs the context to be an Activity; any other context type makes the cast
    // throw.
    PreviewChromaKeyCameraController ref = this;
    ((Activity) this.context).runOnUiThread(() -> ref.showPreviewBitmap(chromaKeyImage));
  }

  @Override
  public void attachPreview(FrameLayout imagePreview) {
    AppLogger.logErrorf("Init capture device. %d-%d", imagePreview.getWidth(), imagePreview.getHeight());
    // Create the backdrop.
    this.backdropImageView = new ImageView(this.context);
    // Views added in this order stack from bottom to top: backdrop, then processed frame, then
    // placeholder.
    imagePreview.addView(this.backdropImageView);
    this.backdropImageView.setBackgroundColor(Color.BLACK);
    // The backdrop and processed views share these full-size, centered params and CENTER_CROP, so
    // each keyed pixel lines up with the backdrop pixel beneath it.
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER);
    this.backdropImageView.setLayoutParams(lp);
    this.backdropImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    this.backdropImageView.setImageBitmap(this.getBackground());
    // Hidden until chroma key is turned on.
    this.backdropImageView.setVisibility(View.INVISIBLE);
    // Create the processed image.
    this.processedImageView = new ImageView(this.context);
    imagePreview.addView(this.processedImageView);
    this.processedImageView.setLayoutParams(lp);
    this.processedImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    this.processedImageView.setVisibility(View.INVISIBLE);
    // Create the placeholder.
    this.placeholderImageView = new ImageView(this.context);
    imagePreview.addView(this.placeholderImageView);
    FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER);
    this.placeholderImageView.setLayoutParams(lp2);
    this.placeholderImageView.setImageResource(R.drawable.no_camera_icon);
    // Initialze the chromaKeyProcesor.
    this.initChromaKeyProcessor();
    super.attachPreview(imagePreview);
  }

  @Override
  public void setChromaKeyColor(int color) {
    super.setChromaKeyColor(color);
    this.previewChromaKeyProcessor.setKeyColor(color);
  }

  @Override
  public void setOrientation(ImageOrientation orientation) {
    // Applies the same flips as applyOrientation to the view through scale factors, so the live
    // preview matches captured frames without redrawing each bitmap. Left and right values reset
    // to no flip.
    super.setOrientation(orientation);

    // Update as well the image view.
    switch (orientation) {
        case CAImageOrientationDown:
          this.processedImageView.setScaleX(-1.0f);
          this.processedImageView.setScaleY(-1.0f);
          break;
        case CAImageOrientationDownMirrored:
          this.processedImageView.setScaleX(1.0f);
          this.processedImageView.setScaleY(-1.0f);
          break;
        case CAImageOrientationUpMirrored:
          this.processedImageView.setScaleX(-1.0f);
          this.processedImageView.setScaleY(1.0f);
          break;
        default:
          this.processedImageView.setScaleX(1.0f);
          this.processedImageView.setScaleY(1.0f);
          break;
      }
  }

  @Override
  public void setBackground(Bitmap background) {
    super.setBackground(background);
    this.backdropImageView.setImageBitmap(background);
  }

  @Override
  public void setChromaKeyEnabled(boolean chromaKeyEnabled) {
    super.setChromaKeyEnabled(chromaKeyEnabled);
    // Turning keying on shows the backdrop and turns on preview rendering together, so the two
    // stay in step.
    this.backdropImageView.setVisibility(
            chromaKeyEnabled ? View.VISIBLE : View.INVISIBLE);
    setRenderPreview(chromaKeyEnabled);
  }

  @Override
  public void setChromaKeySensitivity(float sensitivity) {
    super.setChromaKeySensitivity(sensitivity);
    this.previewChromaKeyProcessor.tolerance = sensitivity;
  }

  @Override
  public void release() {
    // With the views nulled, showPreviewBitmap and canProcessPreview treat the preview as
    // detached.
    this.backdropImageView = null;
    this.processedImageView = null;
    this.placeholderImageView = null;
    this.renderPreview = false;
    super.release();
  }

  protected void processAndShow(Bitmap currentBitmap) {
    // A missing frame is still reported, as null, so the listener gets a callback for every call.
    if (currentBitmap == null)
      this.listener.onFrameCaptured(null);
    else {
      // Process the view...
      Bitmap processedBitmap = this.applyChromaKey(currentBitmap, true);
      processedBitmap = this.applyOrientation(processedBitmap);
      this.listener.onFrameCaptured(processedBitmap);
    }
  }

  protected FocusPoint mapPointToView(FocusPoint point) {
    // Maps a normalized point through the transform of the processed image view.
    float[] pt = {(float) point.getX() * this.processedImageView.getWidth(), (float) point.getY() * this.processedImageView.getHeight()};
    this.processedImageView.getMatrix().mapPoints(pt);
    return new FocusPoint(
        pt[0] / this.processedImageView.getWidth(), pt[1] / this.processedImageView.getHeight());
  }
}
