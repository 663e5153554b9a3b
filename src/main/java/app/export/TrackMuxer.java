/*
 * Combines the video track of one media file with the audio track of another into a new MP4 file.
 * mux opens an extractor on each input, selects the first video and first audio track, and
 * registers both formats with a MediaMuxer. It then copies all video samples, followed by all
 * audio samples, with their original timestamps and flags through one shared buffer. Muxer and
 * extractors are released whatever happens, and a failure to stop the muxer is raised only after
 * that cleanup.
 */
package app.export;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

import app.media.AppLogger;

public class TrackMuxer {

    /**
     * Selects the first track whose format has a channel count, treating it as audio, and throws
     * when there is none.
     */
    private MediaFormat selectAudioTrack(MediaExtractor extractor) {
        for(int i  = 0; i < extractor.getTrackCount(); i ++) {
            MediaFormat format = extractor.getTrackFormat(i);

            if(format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                extractor.selectTrack(i);
                return format;
            }

        }

        throw new InvalidParameterException("File contains no audio track.");
    }

    /**
     * Selects the first track whose MIME type starts with "video/", and throws when there is none.
     */
    private MediaFormat selectVideoTrack(MediaExtractor extractor) {
        for(int i  = 0; i < extractor.getTrackCount(); i ++) {
            MediaFormat format = extractor.getTrackFormat(i);

            String mime = format.getString(MediaFormat.KEY_MIME);

            if (mime != null && mime.startsWith("video/")) {
                extractor.selectTrack(i);
                return format;
            }

        }

        throw new InvalidParameterException("File contains no video track.");
    }

    /**
     * folderPath is opened as the video source. Returns true after both tracks are copied. An
     * exception from the copying propagates after the cleanup in finally.
     */
    public boolean mux(String folderPath, String audioPath, String outputPath) throws Exception {

        MediaExtractor audioExtractor = new MediaExtractor();
        MediaExtractor videoExtractor = new MediaExtractor();

        MediaMuxer muxer = null;
        Exception stopFailure = null;
        try {

            videoExtractor.setDataSource(folderPath);
            MediaFormat videoFormat = selectVideoTrack(videoExtractor);
            int videoInputSize = videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);

            // The shared buffer below is sized from this value, so an explicit zero is rejected.
            if(videoInputSize == 0)
                throw new IllegalArgumentException("Input size not found.");

            AppLogger.logErrorf("frameMaxInputSize %d", videoInputSize);

            audioExtractor.setDataSource(audioPath);
            MediaFormat audioFormat = selectAudioTrack(audioExtractor);

            // Both extractors are rewound to the first sync sample before copying.
            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            // create muxer
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Audio is added first, so it receives the first track index.
            int aTrackIndex = muxer.addTrack(audioFormat);
            int vTrackIndex = muxer.addTrack(videoFormat);

            muxer.start();

            // One buffer serves both loops. Its size is the video's largest sample plus 1024
            // bytes, and readSampleData refills it from offset 0 each time.
            ByteBuffer inputBuffer = ByteBuffer.allocate(videoInputSize + 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            while (true) {
                int videoSize = videoExtractor.readSampleData(inputBuffer, 0);
                // readSampleData returns a negative size once the track is exhausted.
                if(!(videoSize >= 0))
                    break;
                info.presentationTimeUs = videoExtractor.getSampleTime();
                info.flags = videoExtractor.getSampleFlags();
                info.size = videoSize;
                muxer.writeSampleData(vTrackIndex, inputBuffer, info);
                videoExtractor.advance();
            }

            while(true) {
                int audioSize = audioExtractor.readSampleData(inputBuffer, 0);
                // Unlike the video loop, the audio loop also stops at an empty sample.
                if(!(audioSize > 0))
                    break;

                info.presentationTimeUs = audioExtractor.getSampleTime();
                info.flags = audioExtractor.getSampleFlags();
                info.size = audioSize;
                muxer.writeSampleData(aTrackIndex, inputBuffer, info);
                audioExtractor.advance();
            }
        }
        finally {
            // stop also throws when start was never reached. If the body threw, that exception
            // propagates instead and stopFailure is never rethrown.
            if(muxer != null) {
                try {
                    muxer.stop();
                } catch(Exception e) {
                    AppLogger.logException(e);
                    // The file is not finished; reported after the releases below.
                    stopFailure = e;
                }
                try {
                    muxer.release();
                } catch(Exception e) {
                    AppLogger.logException(e);
                }
            }

            try {
                videoExtractor.release();
            }
            catch (Exception e) {
                AppLogger.logException(e);
            }

            try {
                audioExtractor.release();
            }
            catch (Exception e) {
                AppLogger.logException(e);
            }
        }

        // Reached only when the body completed normally, so a stop failure becomes the reported
        // error.
        if (stopFailure != null) {
            throw stopFailure;
        }
        return true;
    }
}
