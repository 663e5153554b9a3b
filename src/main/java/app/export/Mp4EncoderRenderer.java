/*
 * Encodes a project's timeline frames into an H.264 MP4 file using the platform's asynchronous
 * MediaCodec encoder and a MediaMuxer. renderVideo picks the first encoder that accepts
 * "video/avc", chooses a YUV 4:2:0 color format that the encoder advertises, and configures
 * bitrate, frame rate and key-frame interval. The codec callback then pulls frames one at a time.
 * Each frame is rendered to a Bitmap, converted by bitmapToYuv to planar or semi-planar bytes
 * depending on the chosen format, and queued with a timestamp from frameTimeNs. Encoded output
 * goes to the muxer, which is started only when the encoder first reports its output format.
 * Meanwhile the calling thread polls every half second for completion, errors, cancellation and
 * progress, and the finally block tears down muxer and codec.
 */
package app.export;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.ThumbnailUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import app.media.AppLogger;
import app.media.CodedException;
import app.media.Size2;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import stopmotion.project.Frame;
import stopmotion.project.Project;

public class Mp4EncoderRenderer extends MovieRenderer {

    /**
     * Index of the next timeline frame to feed the encoder. The input callback advances it and the
     * polling loop reads it for progress, so it counts frames queued, not frames encoded.
     */
    private int frameIndex;
    /**
     * Created in renderVideo before the codec starts, started from onOutputFormatChanged, and
     * stopped, released and set back to null in the finally block.
     */
    private MediaMuxer muxer;
    private MediaCodec codec;
    /**
     * Chosen per render from the encoder's color format before the codec starts; bitmapToYuv reads
     * it to pick the byte layout of every frame.
     */
    private boolean semiPlanar;

    /**
     * Writes a full-resolution Y plane of width*height bytes, then one interleaved U,V byte pair
     * per chroma sample, which is the semi-planar layout. Example: width 4, height 2 gives 8 Y
     * bytes at 0..7 and pairs from pixels 0 and 2 at 8..11, which fills the 12-byte buffer
     * exactly.
     */
    private void encodeSemiPlanar(byte[] yuv, int[] rgba, int width, int height)  {
        int y, u, v, r, g, b, uvp, index = 0;
        uvp = width * height;

        for (int j = 0; j < height; j++) {
            int pixelsStart = j * width;
            for (int i = 0; i < width; i++) {
                int pixelsIndex = pixelsStart + i;

                // Pixels are packed ARGB ints, so red sits in bits 16-23 and alpha is dropped.
                r = 0xFF & (rgba[pixelsIndex] >> 16);
                g = 0xFF & (rgba[pixelsIndex] >> 8);
                b = 0xFF & (rgba[pixelsIndex]);

                // well known RGB to YUV algorithm
                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                // Example for white (255,255,255): Y is (56228>>8)+16 = 235, and both chroma terms
                // are (128>>8)+128 = 128, which is neutral chroma.
                u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                // Clamp each component to 0..255 so the (byte) cast below cannot wrap around.
                y = (y < 0) ? 0 : ((y > 255) ? 255 : y);
                u = (u < 0) ? 0 : ((u > 255) ? 255 : u);
                v = (v < 0) ? 0 : ((v > 255) ? 255 : v);

                yuv[index++] = (byte) y;
                // Chroma is taken only on even rows at even pixelsIndex. With an even width this
                // is the top-left pixel of each 2x2 block, one sample per four pixels.
                if(j % 2 == 0 && pixelsIndex % 2 == 0) {
                    yuv[uvp++] = (byte) u;
                    yuv[uvp++] = (byte) v;
                }
            }
        }
    }

    /**
     * Reads the pixels with stride width into a new width*height*3/2 buffer (full Y plus
     * quarter-size U and V) and recycles the bitmap, so callers must not read its pixels
     * afterwards. Example: 640x360 gives 230400 Y bytes plus 115200 chroma bytes, 345600 in all.
     */
    private byte[] bitmapToYuv(int width, int height, Bitmap frBitmap){
        int[] rgba = new int[width * height];
        frBitmap.getPixels(rgba, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];

        if(this.semiPlanar)
            encodeSemiPlanar(yuv, rgba, width, height);
        else
            encodePlanar(yuv, rgba, width, height);

        frBitmap.recycle();
        return yuv;
    }

    /**
     * Returns the first encoder in the full codec list whose supported types match mimeType
     * ignoring case, or null when none does. Every encoder it examines is written to the log on
     * the way.
     */
    public static MediaCodecInfo findEncoder(String mimeType) {
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] infos = codecList.getCodecInfos();

        for (MediaCodecInfo codecInfo : infos) {
            if (!codecInfo.isEncoder())
                continue;
            AppLogger.logError("Available code:" + codecInfo.getName());

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    AppLogger.logError("Use codec " + codecInfo.getName() + " for rendering.");
                    return codecInfo;
                }
            }
        }
        AppLogger.logError("No suitable codec found.");
        return null;
    }

    /**
     * Returns the first color format, in the codec's own listing order, that
     * isSupportedColorFormat accepts. Returns 0 when none does, and isSemiPlanarFormat rejects
     * that 0 with an exception.
     */
    private static int selectColorFormat(MediaCodecInfo codecInfo,
                                         String mimeType) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo
                .getCapabilitiesForType(mimeType);
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];
            if (isSupportedColorFormat(colorFormat)) {
                return colorFormat;
            }
        }
        AppLogger.logError("Couldn't find a good color format for "
                + codecInfo.getName() + " / " + mimeType);
        return 0;
    }

    /**
     * Accepts only the five YUV 4:2:0 layouts that encodePlanar or encodeSemiPlanar can fill.
     */
    private static boolean isSupportedColorFormat(int colorFormat) {
        return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
    }

    /**
     * Splits the accepted formats by chroma layout. Any other value, including the 0 from
     * selectColorFormat, throws, and renderVideo's catch turns that into a failed render.
     */
    private static boolean isSemiPlanarFormat(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                return false;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                return true;
            default:
                throw new RuntimeException("unknown format " + colorFormat);
        }
    }

    /**
     * Writes the Y plane, then a whole U plane, then a whole V plane, each chroma plane a quarter
     * of the Y size. The index named yIndex walks the U plane starting at frameSize. Example: 4x2
     * puts Y at 0..7, U at 8..9 and V at 10..11.
     */
    private void encodePlanar(byte[] yuv, int[] rgba, int width, int height) {
        int frameSize = width * height;

        int yIndex = frameSize;
        int uvIndex = frameSize + (frameSize/4);

        int y, u, v, r, g, b, index = 0;

        for (int j = 0; j < height; j++) {
            int pixelsStart = j * width;
            for (int i = 0; i < width; i++) {
                int pixelsIndex = pixelsStart + i;

                r = 0xFF & (rgba[pixelsIndex] >> 16);
                g = 0xFF & (rgba[pixelsIndex] >> 8);
                b = 0xFF & (rgba[pixelsIndex]);

                // well known RGB to YUV algorithm
                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                y = (y < 0) ? 0 : ((y > 255) ? 255 : y);
                u = (u < 0) ? 0 : ((u > 255) ? 255 : u);
                v = (v < 0) ? 0 : ((v > 255) ? 255 : v);

                yuv[index++] = (byte) y;
                if(j % 2 == 0 && pixelsIndex % 2 == 0) {
                    yuv[yIndex++] = (byte) u;
                    yuv[uvIndex++] = (byte) v;
                }
            }
        }
    }

    @Override
    protected boolean renderVideo(Project p, ExportFormat format, File output, File tmp) {
        try {
            frameIndex = 0;
            finished = false;
            this.error = null;

            ForegroundFrameRenderer foregroundFrameRenderer = new ForegroundFrameRenderer(p);
            foregroundFrameRenderer.setFilter(p.getMovieFilter());
            final List<Frame> frames = timelineFrames(p);

            // adjustResolution may replace the requested format. The codec size and the callbacks,
            // through finalFormat, use the adjusted one.
            format = adjustResolution(format, p);


            AppLogger.logErrorf("Render in Width:%f Height:%f", format.getSize().getWidth(), format.getSize().getHeight());

            AppLogger.logError("OutputStream initialized");

            final Size2 size = format.getSize();
            final String MIME_TYPE = "video/avc";
            MediaCodecInfo codecInfo = findEncoder(MIME_TYPE);
            if (codecInfo == null) {
                AppLogger.logError("No codec found!");
                this.error = new CodedException("No codec found!", "CAMP4EncoderRenderer", 66);
                return false;
            }

            int colorFormat =  selectColorFormat(codecInfo, MIME_TYPE);
            AppLogger.logError("Color format is: " + colorFormat);

            if(Mp4EncoderRenderer.isSemiPlanarFormat(colorFormat)) {
                AppLogger.logError("Color format is: " + colorFormat + " is semiplanarYUV.");
                semiPlanar = true;
            }
            else {
                AppLogger.logError("Color format is: " + colorFormat + " is planarYUV.");
                semiPlanar = false;
            }

            if(Mp4EncoderRenderer.isSupportedColorFormat(colorFormat) == false) {
                AppLogger.logError("Color format is: " + colorFormat + " is not recognized. Use JCodec instead.");
            }

            codec = MediaCodec.createByCodecName(codecInfo.getName());
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, (int) size.getWidth(), (int) size.getHeight());


            // The bitrate depends on the created codec, so it can only be chosen after
            // createByCodecName.
            final int bitRate = selectBitrate(format, p, codec);

            AppLogger.logError("Bitrate is: " + bitRate);
            final int frameRate = p.getFps();
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            // Requests a sync frame every 10 seconds of video.
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

            // The muxer must exist before configure, because onOutputFormatChanged returns without
            // adding a track while muxer is null.
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            final ExportFormat finalFormat = format;
            codec.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec codec, int index) {
                    try {
                        // Nothing is fed to the encoder once its end of stream has come out.
                        if(isCancelled() || finished)
                            return;

                        if(frameIndex == frames.size()) {
                            // no frames remaining - set end of stream flag
                            codec.queueInputBuffer(index, 0, 0, frameTimeNs(frameIndex, frameRate) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            return;
                        }

                        AppLogger.logErrorf("Render frame %d of %d", frameIndex, frames.size());

                        ByteBuffer inputBuffer = codec.getInputBuffer(index);

                        Frame frame = frames.get(frameIndex);

                        Bitmap frBitmap = foregroundFrameRenderer.renderFrame(frame, FrameImageProducer.ImageProducerType.ImageProducerTypeFrame, finalFormat.getSize(), frameIndex, frames.size());

                        if(frBitmap != null) {

                            // extractThumbnail scales and center-crops a mismatched bitmap to the
                            // output size, so the YUV buffer matches the size the codec was
                            // configured for.
                            if(!finalFormat.getSize().isEqualTo(new Size2(frBitmap.getWidth(), frBitmap.getHeight())))
                                frBitmap = ThumbnailUtils.extractThumbnail(frBitmap, (int)finalFormat.getSize().getWidth(), (int)finalFormat.getSize().getHeight());

                            byte[] yuvframe = bitmapToYuv(frBitmap.getWidth(), frBitmap.getHeight(), frBitmap);
                            if (inputBuffer != null) {
                                inputBuffer.clear();
                                inputBuffer.put(yuvframe);
                            }

                            long presentationTimeUs = frameTimeNs(frameIndex, frameRate) / 1000;
                            codec.queueInputBuffer(index, 0, yuvframe.length, presentationTimeUs, 0);

                            frBitmap.recycle();
                        }
                        else {
                            // A frame that renders to null is queued as an empty buffer at its own
                            // timestamp and still advances frameIndex, so later frames keep their
                            // times.
                            codec.queueInputBuffer(index, 0, 0, frameTimeNs(frameIndex, frameRate) / 1000, 0);
                        }

                        frameIndex++;
                    }
                    catch (Exception e) {
                        error = e;
                    }

                }

                @Override
                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                    try {
                        AppLogger.logError("onOutputBufferAvailable" + info.flags);

                        if(isCancelled())
                            return;

                        boolean endOfStream = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            AppLogger.logError("ignoring BUFFER_FLAG_CODEC_CONFIG");
                            // Codec-config data is not written as a sample; the muxer receives it
                            // through the format passed to addTrack.
                            info.size = 0;
                        }

                        if (info.size != 0) {
                            // Data arriving before onOutputFormatChanged has no track to go to, so
                            // it is stored as an error.
                            if (!muxerStarted) {
                                throw new RuntimeException("muxer hasn't started");
                            }

                            ByteBuffer outBuffer = codec.getOutputBuffer(index);
                            // Bound the buffer to exactly this sample's bytes as described by
                            // info.
                            outBuffer.position(info.offset);
                            outBuffer.limit(info.offset + info.size);

                            muxer.writeSampleData(trackIndex, outBuffer, info);
                        }

                        // Every buffer, including skipped config buffers, goes back to the codec
                        // so that it does not run out of output buffers.
                        codec.releaseOutputBuffer(index, false);

                        if (endOfStream) {
                            finished = true;
                        }
                    }
                    catch (Exception e) {
                        error = e;
                    }
                }

                @Override
                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

                    if(muxerStarted == false) {
                        if(muxer == null)
                            return;

                        AppLogger.logError("encoder output format changed: " + format);
                        // now that we have the Magic Goodies, start the muxer
                        trackIndex = muxer.addTrack(format);
                        muxer.start();
                        muxerStarted = true;
                    }
                }

                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    error = new CodedException(e.getLocalizedMessage(), "CAMP4EncoderRenderer", 196, e);
                }
            });

            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // Checks finished before sleeping so completion returns at once. A stored callback
            // error is rethrown into the catch below, and cancellation leaves the loop with true.
            while(true) {
                if(finished)
                    return true;
                Thread.sleep(500);
                // Example: 6 of 24 frames fed reports 0.25.
                this.publishProgress((float)frameIndex / frames.size());
                if(error != null)
                    throw error;

                if(this.isCancelled())
                    break;
            }

            return true;
        }
        catch (Exception e) {
            AppLogger.logException(e);
            // Every failure, including a CodedException rethrown from the loop, is wrapped here
            // into a new CodedException.
            this.error = new CodedException(e.getLocalizedMessage(), "CAMP4EncoderRenderer", 142, e);
            return false;
        }
        finally {
            // MediaMuxer.stop throws on a muxer that was never started, so stop is guarded, while
            // release runs either way.
            if (muxer != null) {
                try {
                    if (muxerStarted)
                        muxer.stop();
                    muxer.release();
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
                muxer = null;
            }

            // The codec is stopped and released even after a failure, with errors only logged so
            // they do not replace the result.
            if (codec != null) {
                try {
                    codec.stop();
                    codec.release();
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        }
    }

    /**
     * Set by the output callback and read by the polling loop and the input callback. It is
     * volatile so the loop sees the change.
     */
    private volatile boolean finished = false;

    /**
     * Computes in long so the product cannot overflow int. Example: frame 3 at 12 fps gives
     * 250,000,000 ns, which callers divide down to 250,000 us.
     */
    private long frameTimeNs(int frameIndex, int frameRate) {
        return 1000000000L * frameIndex / frameRate;
    }

    /**
     * Stays -1 until onOutputFormatChanged adds the track.
     */
    private int trackIndex = -1;
    /**
     * Set once the track is added and the muxer started; the finally block reads it to decide
     * whether stop is needed.
     */
    private boolean muxerStarted = false;
}
