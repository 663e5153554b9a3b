/*
 * Converts audio to AAC in an MPEG-4 file in two ways. Any decodable file is first decoded by
 * AudioDecoder into a temporary PCM file in the audio cache. A 16-bit WAVE file has its header
 * parsed and its data chunk streamed straight in. Both ways end in encodePcm, which feeds PCM to a
 * MediaCodec encoder and passes the encoded frames to a MediaMuxer. onCancel may run on another
 * thread: it sets a flag that the encoding loop checks on every pass, and it stops the decoder
 * while the first way is still decoding.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import app.media.Cancelable;

/**
 * Encodes 16-bit PCM to AAC in an MPEG-4 file (.m4a) with MediaCodec and MediaMuxer.
 */
public class AacEncoder implements Cancelable {

    private static final int BIT_RATE = 128000;
    private volatile boolean cancelled = false;
    private AudioDecoder decoder;

    public AacEncoder() {
    }

    @Override
    public void onCancel() {
        cancelled = true;
        // The field is read once into a local because encode's finally block may set it to null
        // between the check and the call.
        AudioDecoder d = decoder;
        if (d != null) {
            d.onCancel();
        }
    }

    /**
     * Any audio file the device can decode: decoded to the cache's PCM form first, then encoded.
     */
    public void encode(FileDescriptor in, File outM4a) throws Exception {
        // The finally block deletes this file, so nothing is left in the cache when decoding or
        // encoding fails or is cancelled.
        File pcm = File.createTempFile("encode", ".pcm", new File(new AudioFileUtils().getCacheDirectory()));
        try {
            decoder = new AudioDecoder();
            decoder.decodeToPcm(in, pcm.getPath());
            try (InputStream pcmIn = new BufferedInputStream(new FileInputStream(pcm))) {
                // The decoder writes 44.1 kHz interleaved stereo, so the cache's fixed rate and
                // channel count describe this file. Its byte length bounds what encodePcm reads.
                encodePcm(pcmIn, pcm.length(), AudioFileUtils.SAMPLE_RATE, AudioFileUtils.CHANNELS, outM4a);
            }
        } finally {
            decoder = null;
            pcm.delete();
        }
    }

    /**
     * A RIFF/WAVE file of 16-bit PCM, as AudioMuxer writes it.
     */
    public void encode(File inWav, File outM4a) throws Exception {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(inWav)))) {
            byte[] tag = new byte[4];
            in.readFully(tag);
            if (!"RIFF".equals(new String(tag, "US-ASCII"))) {
                throw new IOException("Not a WAVE file.");
            }
            readIntLE(in);
            in.readFully(tag);
            int rate = 0;
            int channels = 0;
            // Walks the chunks in file order, so a fmt chunk must come before the data chunk. A
            // file that ends first makes readFully throw EOFException.
            while (true) {
                in.readFully(tag);
                // Chunk sizes are unsigned 32-bit values, so the mask keeps a size above 2^31 from
                // turning negative.
                long size = readIntLE(in) & 0xffffffffL;
                String chunk = new String(tag, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    byte[] fmt = new byte[(int) size];
                    in.readFully(fmt);
                    ByteBuffer b = ByteBuffer.wrap(fmt).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                    // Offset 0 of the fmt chunk holds the format code (1 is integer PCM) and
                    // offset 14 the bits per sample. Offsets 2 and 4, read below, hold the channel
                    // count and the sample rate.
                    if (b.getShort(0) != 1 || b.getShort(14) != 16) {
                        throw new IOException("Only 16-bit PCM WAVE files are supported.");
                    }
                    channels = b.getShort(2);
                    rate = b.getInt(4);
                } else if (chunk.equals("data")) {
                    if (rate == 0) {
                        throw new IOException("WAVE file without format.");
                    }
                    encodePcm(in, size, rate, channels, outM4a);
                    return;
                } else {
                    in.skipBytes((int) size);
                }
            }
        }
    }

    /**
     * DataInputStream reads big-endian, so the bytes are reversed to get RIFF's little-endian
     * value: bytes 10 00 00 00 give 16.
     */
    private static int readIntLE(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private void encodePcm(InputStream pcm, long length, int rate, int channels, File outM4a) throws Exception {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(outM4a.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int track = -1;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long remaining = length;
            long bytesFed = 0;
            int frameBytes = channels * 2;
            byte[] chunk = new byte[0];
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (cancelled) {
                    throw new InterruptedException("Encoding cancelled.");
                }
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(inIndex);
                        buffer.clear();
                        // Takes at most the buffer's capacity rounded down to whole frames, so a
                        // frame is never split across buffers. For example, capacity 16384 with 3
                        // channels (6-byte frames) gives 16380.
                        int size = (int) Math.min(remaining, buffer.capacity() / frameBytes * frameBytes);
                        if (chunk.length < size) {
                            chunk = new byte[size];
                        }
                        int read = 0;
                        while (read < size) {
                            int n = pcm.read(chunk, read, size - read);
                            if (n < 0) {
                                break;
                            }
                            read += n;
                        }
                        // Presentation time from the frames fed so far: 176400 bytes of stereo at
                        // 44100 Hz are 44100 frames, which gives 1000000 µs.
                        long timeUs = bytesFed / frameBytes * 1000000L / rate;
                        // Nothing read means the length is used up or the stream ended early. An
                        // empty buffer flagged end of stream then tells the encoder to drain.
                        if (read <= 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            buffer.put(chunk, 0, read);
                            codec.queueInputBuffer(inIndex, 0, read, timeUs, 0);
                            bytesFed += read;
                            remaining -= read;
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, 10000);
                // The muxer can take a track only once the encoder has reported its output format,
                // and it must be started before any sample is written.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (outIndex >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(outIndex);
                    // Codec config buffers are not written as samples. The branch below still adds
                    // the track if data arrives before a format-change notice.
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (!config && info.size > 0 && buffer != null) {
                        if (!muxerStarted) {
                            track = muxer.addTrack(codec.getOutputFormat());
                            muxer.start();
                            muxerStarted = true;
                        }
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        muxer.writeSampleData(track, buffer, info);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    // The loop ends only when the encoder returns the buffer flagged end of
                    // stream.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
        } finally {
            // stop throws when the codec never started, for example when configure failed. The
            // exception is ignored so that release still runs.
            try {
                codec.stop();
            } catch (Exception e) {
                // not started
            }
            codec.release();
            if (muxer != null) {
                // The muxer is stopped only if it was started, because stopping an unstarted
                // MediaMuxer throws.
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
        }
    }
}
