/*
 * Turns a project frame into a bitmap of the requested kind and writes those kinds to storage.
 * produce maps a frame id and kind to a stored jpg and loads it. It falls back to bundled
 * placeholder images when the frame is missing or unreadable, and runs frame and preview images
 * through the current pixel filter while thumbnails and originals skip it. setFilter keeps the
 * filter number and its filter object as shared state for every later produce call. renderAllTypes
 * saves one input image as the full-size, thumbnail and preview files, and computeFade gives the
 * fade amount for theme fade-in and fade-out.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.welvilin.remotecamera.R;

import stopmotion.project.Frame;
import stopmotion.project.FrameList;
import stopmotion.project.Project;

import app.media.AppLogger;
import app.media.DeviceInfo;
import app.media.MediaFileManager;
import app.media.ResolutionPresets;
import app.media.Size2;

import filters.GrayscaleFilter;
import filters.HighlightFilter;
import filters.HorizontalFoldFilter;
import filters.HorizontalMirrorFilter;
import filters.MosaicFilter;
import filters.NegativeBoostFilter;
import filters.OrderedDitherFilter;
import filters.PaletteFilter;
import filters.PixelBuffer;
import filters.PixelFilter;
import filters.PosterizeFilter;
import filters.QuadrantPaletteFilter;
import filters.RedBlueSwapFilter;
import filters.VerticalFoldFilter;
import filters.VerticalMirrorFilter;

public class FrameImageProducer {

    /**
     * Frame and Original name the same file, so Original differs only in skipping the filter.
     */
    public static enum ImageProducerType {
        ImageProducerTypeFrame, ImageProducerTypePreview, ImageProducerTypeThumb, ImageProducerTypeOriginal
    }

    protected Project project;
    /**
     * Number of the selected filter, 0 at the start; filter stays null for 0 and for unknown
     * numbers.
     */
    private int               filterIndex = 0;
    private PixelFilter       filter;

    public FrameImageProducer(Project project) {
        this.project = project;
    }

    /**
     * Swaps the filter first when asked for a different number, then runs it over a PixelBuffer
     * built from the image and returns what commitPixels gives back. With no filter the image
     * passes through unchanged.
     */
    private Bitmap applyFilter(Bitmap image, int effectNumber) {
        if (effectNumber != filterIndex) {
            setFilter(effectNumber);
        }

        if (this.filter != null) {
            PixelBuffer pm = new PixelBuffer(image);
            this.filter.apply(pm);
            image = pm.commitPixels();
        }

        return image;
    }

    private Bitmap applyCurrentFilter(Bitmap image) {
        return applyFilter(image, filterIndex);
    }

    /**
     * Example: frame id "12" with the preview kind gives preview-12.jpg.
     */
    private String formatFileName(String frameId, ImageProducerType imageType) {
        String fileName = null;
        switch (imageType) {
            case ImageProducerTypeFrame:
                fileName = String.format("frame-%s.jpg", frameId);
                break;
            case ImageProducerTypePreview:
                fileName = String.format("preview-%s.jpg", frameId);
                break;
            case ImageProducerTypeThumb:
                fileName = String.format("thumb-%s.jpg", frameId);
                break;
            case ImageProducerTypeOriginal:
                fileName = String.format("frame-%s.jpg", frameId);
                break;
        }
        return fileName;
    }

    private String fileNameOf(Frame frame, ImageProducerType imageProducerType) {
        return formatFileName(frame.getFrameId(), imageProducerType);
    }

    public Bitmap produce(Frame frame, ImageProducerType imageProducerType, Size2 size) {
        // A null frame gets the offline thumbnail drawable, whatever kind was asked for.
        if (frame == null) {
            return MediaFileManager.getInstance().decodeResourceBitmap(R.drawable.media_offline_thumb);
        }
        // For a capture frame, thumbnails get the camera icon and every other kind loads the frame
        // just before the capture index. At a capture index of 0 or less there is no such frame,
        // and null is returned, which clears an ImageView it is set on.
        if (frame.getType() == Frame.FrameType.FrameTypeCapture) {
            if (imageProducerType == ImageProducerType.ImageProducerTypeThumb) {
                return MediaFileManager.getInstance().decodeResourceBitmap(R.drawable.thumb_camera);
            } else {
                FrameList frameList = project.getFrameList();
                if (frameList == null){
                    AppLogger.logError("Error: framelist should not be null.");
                    return MediaFileManager.getInstance().decodeResourceBitmap(R.drawable.media_offline);
                }
                int captureIndex = frameList.getCaptureIndex();
                if (captureIndex <=0) {
                    return null;
                } else {
                    frame = frameList.getFrame(frameList.getCaptureIndex()-1);
                }
            }
        }

        String fileName = fileNameOf(frame, imageProducerType);
        Bitmap image = null;
        try {
            // With a positive size the project loads the image at that size; otherwise, as for
            // thumbnails, it loads the full stored bitmap.
            if (size != null && size.isPositive()) {
                image = project.loadImage(fileName, size);
            } else {
                image = project.loadBitmap(fileName);
            }
        } catch (Exception e) {

        }

        // Any load failure leaves image null, and a placeholder is used instead: the
        // thumbnail-sized one for thumbnails and the full one for every other kind.
        if (image == null) {
            if (imageProducerType == ImageProducerType.ImageProducerTypeThumb) {
                return MediaFileManager.getInstance().decodeResourceBitmap(R.drawable.media_offline_thumb);
            }
            return MediaFileManager.getInstance().decodeResourceBitmap(R.drawable.media_offline);
        }

        // Originals and thumbnails come back unfiltered, while frame and preview images go through
        // the filter.
        if (imageProducerType == ImageProducerType.ImageProducerTypeOriginal) {
            return image;
        }

        if (imageProducerType == ImageProducerType.ImageProducerTypeThumb) {
            return image;
        }

        return applyCurrentFilter(image);
    }

    /**
     * Fits the image inside targetSize, keeping its aspect ratio and centring it, by dividing by
     * the larger of the two ratios. Example: 1920x1080 into 800x800 gives ratios 2.4 and 1.35, so
     * the image is drawn at 800x450 with y 175, and the bands outside that rectangle are not drawn
     * on.
     */
    public static Bitmap fitBitmap(Bitmap inputImage, Size2 targetSize) {
        float scaleX = (float) inputImage.getWidth() / (float) targetSize.getWidth();
        float scaleY = (float) inputImage.getHeight() / (float) targetSize.getHeight();
        int newWidth;
        int newHeight;
        if (scaleX > scaleY) {
            newWidth = (int) (inputImage.getWidth() / scaleX);
            newHeight = (int) (inputImage.getHeight() / scaleX);
        } else {
            newWidth = (int) (inputImage.getWidth() / scaleY);
            newHeight = (int) (inputImage.getHeight() / scaleY);
        }
        int originX = (int) (targetSize.getWidth() / 2.0 - newWidth / 2);
        int originY = (int) (targetSize.getHeight() / 2.0 - newHeight / 2);
        Rect targetRect = new Rect(originX, originY, originX + newWidth, originY + newHeight);
        Bitmap mutableBitmap = Bitmap.createBitmap((int) targetSize.getWidth(), (int) targetSize.getHeight(), inputImage.getConfig());
        Canvas c = new Canvas(mutableBitmap);
        c.drawBitmap(inputImage, null, targetRect, null);
        return mutableBitmap;

    }

    /**
     * Passes no size, so the stored thumbnail file is loaded as it is, unfiltered.
     */
    public Bitmap thumbnail(Frame frame) {
        return produce(frame, ImageProducerType.ImageProducerTypeThumb, null);
    }

    /**
     * Builds a new filter object only when the number changes, so a filter keeps its instance
     * across calls with the same number. Whenever the switch runs, any number outside 1 to 13, 0
     * included, lands in default and clears the filter, and filterIndex is stored either way.
     */
    public void setFilter(int effectNumber) {
        if (effectNumber != filterIndex) {
            switch (effectNumber) {
                case 1:
                    this.filter = new GrayscaleFilter();
                    break;
                case 2:
                    this.filter = new HighlightFilter();
                    break;
                case 3:
                    this.filter = new PosterizeFilter(4);
                    break;
                case 4:
                    this.filter = new RedBlueSwapFilter();
                    break;
                case 5:
                    this.filter = new PaletteFilter();
                    break;
                case 6:
                    this.filter = new NegativeBoostFilter();
                    break;
                case 7:
                    this.filter = new OrderedDitherFilter();
                    break;
                case 8:
                    this.filter = new QuadrantPaletteFilter();
                    break;
                case 9:
                    this.filter = new MosaicFilter();
                    break;
                case 10:
                    this.filter = new HorizontalFoldFilter();
                    break;
                case 11:
                    this.filter = new VerticalFoldFilter();
                    break;
                case 12:
                    this.filter = new VerticalMirrorFilter();
                    break;
                case 13:
                    this.filter = new HorizontalMirrorFilter();
                    break;
                default:
                    AppLogger.logErrorf("Unkown filter selected [%d].", effectNumber);
                    this.filter = null;
                    break;
            }
        }
        this.filterIndex = effectNumber;
    }

    /**
     * Returns 1 minus visibility, so 0 means fully shown and 1 fully faded; a frame in both ranges
     * takes the fade-out value.
     */
    public float computeFade(int index, int frameCount) {

        float fadeIn = 1;

        // The fade lasts two seconds of frames, capped at a third of the movie. Example: 12 fps
        // and 60 frames give min(24, 20) = 20 steps. Index 10 gives 0.5 with fade-in, index 50
        // gives (60 - 50) / 20 = 0.5 visible with fade-out, and index 30 returns 0.
        int steps = project.getFps() * 2;
        int maxSteps = frameCount / 3;
        int fadeInSteps = steps > maxSteps ? maxSteps : steps;
        int fadeOutSteps = steps > maxSteps ? maxSteps : steps;

        if (index <= fadeInSteps) {
            if (this.project.isThemeFadeIn() && fadeInSteps > 0) {
                fadeIn = (float) index / fadeInSteps;
            }
        }

        // The fade-out value replaces the fade-in value where it applies
        float visibility = fadeIn;
        if (index > frameCount - fadeOutSteps) {
            if (this.project.isThemeFadeOut()) {
                visibility = (float) (frameCount - index) / fadeOutSteps;
            }
        }

        float fade = 1.0f - visibility;

        return fade;
    }

    private void renderForType(Bitmap image, float fade, Frame frame, ImageProducerType type) throws Exception{
        // Writes under the same name that produce reads for this kind.
        String fileName = fileNameOf(frame, type);
        switch (type){
            case ImageProducerTypeFrame:
                // Compute scale factor and output size
                ResolutionPresets.VideoQuality outputSizeType =  project.getImageQuality();
                double scaleaSizeFactor;
                switch (outputSizeType) {
                    case SD:
                        scaleaSizeFactor = 0.5;
                        break;
                    case HD:
                        scaleaSizeFactor = 0.7;
                        break;
                    default:
                        scaleaSizeFactor = 1;
                        break;
                }

                Size2 outputSize =  ResolutionPresets.fullHd();
                // UHDTV picks 4K only on devices that support it, and drops back to full HD when
                // the image is both narrower and shorter than the chosen size. Other qualities use
                // 1080p or 720p, depending on device support.
                if (outputSizeType == ResolutionPresets.VideoQuality.UHDTV) {
                    if (DeviceInfo.is4kSupported()) {
                        outputSize = ResolutionPresets.uhd4k();
                    }
                    if (image.getWidth() < outputSize.getWidth() && image.getHeight() < outputSize.getHeight()) {
                        outputSize = ResolutionPresets.fullHd();
                    }
                } else {
                    outputSize = DeviceInfo.is1080pSupported() ? ResolutionPresets.fullHd() : ResolutionPresets.hd720();
                }

                this.project.saveJpegBitmap(image,outputSize,scaleaSizeFactor,fade,fileName);
                break;
            case ImageProducerTypePreview:
                // Preview and thumbnail use fixed sizes and factors whatever the quality setting;
                // the Original kind writes nothing.
                this.project.saveJpegBitmap(image,new Size2(796,448),0.5,fade,fileName);
                break;
            case ImageProducerTypeThumb:
                this.project.saveJpegBitmap(image,new Size2(272,153),0.75,fade,fileName);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the full frame, then the thumbnail, then the preview. An exception from one stops the
     * ones after it and reaches the caller.
     */
    public void renderAllTypes(Bitmap inputImage, float fade,Frame frame) throws Exception{
        renderForType(inputImage,fade,frame,ImageProducerType.ImageProducerTypeFrame);
        renderForType(inputImage, fade,frame,ImageProducerType.ImageProducerTypeThumb);
        renderForType(inputImage, fade,frame,ImageProducerType.ImageProducerTypePreview);
    }
}
