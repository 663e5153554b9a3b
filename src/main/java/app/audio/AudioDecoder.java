/*
 * Decodes the first audio track of a file into headerless 16-bit stereo PCM at the cache's rate.
 * Both decodeToPcm variants only set up a MediaExtractor and pass it to decode. decode selects the
 * track, runs a MediaCodec decoder until it reports end of stream, and hands each output buffer to
 * PcmWriter. PcmWriter converts the channels and resamples by picking frames, and it follows
 * format changes the codec reports mid-stream.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import app.media.Cancelable;

import audio.mix.AdaptiveMixer;
import audio.mix.Mixer;

/**
 * Decodes the first audio track of a file with MediaExtractor and MediaCodec into the cache's PCM
 * form (AudioFileUtils): the channels are converted by audio.mix, other rates are resampled to
 * 44.1 kHz.
 */
public class AudioDecoder implements Cancelable {

    /**
     * Volatile so that a cancel from another thread is seen by the decoding loop, which then
     * throws InterruptedException on its next pass.
     */
    private volatile boolean cancelled = false;

    public AudioDecoder() {
    }

    @Override
    public void onCancel() {
        cancelled = true;
    }

    public void decodeToPcm(String inPath, String outPath) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(inPath);
        } catch (Exception e) {
            // decode releases the extractor itself, so it is released here only when setting the
            // source fails.
            extractor.release();
            throw e;
        }
        decode(extractor, outPath);
    }

    void decodeToPcm(FileDescriptor in, String outPath) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(in);
        } catch (Exception e) {
            extractor.release();
            throw e;
        }
        decode(extractor, outPath);
    }

    private void decode(MediaExtractor extractor, String outPath) throws Exception {
        MediaCodec codec = null;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outPath))) {
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                    break;
                }
            }
            if (format == null) {
                throw new IOException("No audio track.");
            }
            // The track's rate and channel count are only a starting point; the codec may report a
            // different output format later.
            PcmWriter writer = new PcmWriter(out, format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (cancelled) {
                    throw new InterruptedException("Decoding cancelled.");
                }
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(inIndex);
                        int size = extractor.readSampleData(buffer, 0);
                        if (size < 0) {
                            // An empty buffer flagged end of stream tells the decoder no input
                            // remains. Output is then drained until that flag comes back.
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, 10000);
                if (outIndex >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(outIndex);
                    if (info.size > 0 && buffer != null) {
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        // MediaCodec returns PCM in the device's byte order, so the slice is read
                        // as shorts in native order.
                        writer.write(buffer.slice().order(ByteOrder.nativeOrder()).asShortBuffer());
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    writer.setFormat(outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                }
            }
        } finally {
            if (codec != null) {
                try {
                    // stop throws when the codec never started; the exception is ignored so that
                    // release still runs.
                    codec.stop();
                } catch (Exception e) {
                    // not started
                }
                codec.release();
            }
            extractor.release();
        }
    }

    /**
     * Writes decoded samples in the cache's form: channels through AdaptiveMixer, rate by taking
     * for each output frame the source frame at the same time.
     */
    static class PcmWriter {
        private final OutputStream out;
        private final Mixer mixer = new AdaptiveMixer();
        private int rate;
        private int channels;
        /**
         * Source frames consumed and output frames written since the last rate change. Together
         * they place each output frame in source time.
         */
        private long sourceFrames = 0;
        private long outputFrames = 0;

        PcmWriter(OutputStream out, int rate, int channels) {
            this.out = out;
            setFormat(rate, channels);
        }

        void setFormat(int rate, int channels) {
            if (rate != this.rate) {
                // The rate conversion starts over from the frames written so far.
                sourceFrames = 0;
                outputFrames = 0;
            }
            this.rate = rate;
            this.channels = channels;
        }

        void write(ShortBuffer samples) throws IOException {
            // Any trailing part of a frame is left out of this buffer.
            int frames = samples.remaining() / channels;
            ShortBuffer stereo = ShortBuffer.allocate(mixer.outputSize(frames * channels, channels, AudioFileUtils.CHANNELS));
            ShortBuffer input = samples.duplicate();
            input.limit(input.position() + frames * channels);
            mixer.mix(input, channels, stereo, AudioFileUtils.CHANNELS);
            stereo.flip();
            int available = stereo.remaining() / AudioFileUtils.CHANNELS;

            // Leaves room for SAMPLE_RATE / rate + 2 output frames per source frame, which covers
            // upsampling, where several output frames repeat one source frame.
            ByteBuffer bytes = ByteBuffer.allocate(available * AudioFileUtils.CHANNELS * 2 * (AudioFileUtils.SAMPLE_RATE / Math.max(1, rate) + 2)).order(ByteOrder.LITTLE_ENDIAN);
            long end = sourceFrames + available;
            while (true) {
                // Output frame n takes source frame n * rate / 44100, rounded down. At 22050 Hz,
                // outputs 0, 1, 2, 3 take sources 0, 0, 1, 1. At 48000 Hz, outputs 11 and 12 take
                // sources 11 and 13, so source 12 is skipped.
                long source = outputFrames * rate / AudioFileUtils.SAMPLE_RATE;
                if (source >= end) {
                    break;
                }
                // source is never below sourceFrames, because the previous call stopped at the
                // first source at or past its end. So at indexes into this call's stereo buffer.
                int at = (int) (source - sourceFrames) * AudioFileUtils.CHANNELS;
                for (int c = 0; c < AudioFileUtils.CHANNELS; c++) {
                    bytes.putShort(stereo.get(at + c));
                }
                outputFrames++;
            }
            // outputFrames keeps its value, so the mapping continues across buffers.
            sourceFrames = end;
            out.write(bytes.array(), 0, bytes.position());
        }
    }
}
