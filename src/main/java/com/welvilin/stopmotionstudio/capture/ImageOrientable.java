package com.welvilin.stopmotionstudio.capture;

/**
 * Implemented by capture sources whose output can be flipped or rotated.
 */
public interface ImageOrientable {

  // The image orientation options availables.
  enum ImageOrientation {
    // Keep the image as it is coming from the device.
    CAImageOrientationUp,
    // Rotated 180º.
    CAImageOrientationDown,
    /**
     * The Left and Right variants are not transformed by applyOrientation, so images come back
     * unchanged.
     */
    CAImageOrientationLeft,
    CAImageOrientationRight,
    // Mirrored horizontally.
    CAImageOrientationUpMirrored,
    // Mirrored vertically (upside-down).
    CAImageOrientationDownMirrored,
    CAImageOrientationLeftMirrored,
    CAImageOrientationRightMirrored,
  }

  ImageOrientation getOrientation();

  void setOrientation(ImageOrientable.ImageOrientation orientation);
}
