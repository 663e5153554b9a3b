package com.welvilin.stopmotionstudio.painter;

/**
 * Image transforms of the painter.
 */
public class ImageTransform {

    /**
     * Orientation of an image. Saved by ordinal as "orientation", so the order is fixed.
     */
    public enum ImageOrientation {
        Up,
        Down,
        Left,
        Right,
        UpMirrored,
        DownMirrored,
        LeftMirrored,
        RightMirrored
    }
}
