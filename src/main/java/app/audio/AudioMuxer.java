/*
 * mixToFile first runs collectTracks, which decodes each distinct clip to the PCM cache through
 * convertToPcm. collectTracks then turns the clip's frame position, start, stop and length into
 * byte ranges. mixToFile writes a WAVE header for the final length and builds the data one second
 * at a time, summing every track that overlaps each block and clamping to 16 bits. Byte positions
 * are kept to whole 4-byte stereo frames. project and outputFile must be set first.
 */
package app.audio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import app.media.AppLogger;

import stopmotion.project.Frame;
import stopmotion.project.Project;

/**
 * Mixes the project's audio clips into one 16-bit stereo 44.1 kHz WAVE file. Each clip starts at
 * the time of the first frame that carries it (its index in the expanded frame list times one
 * frame length), plays from its start to its stop at its volume, and is added to whatever else
 * sounds then. A trimmed mix, the rendered movie's, leaves the capture frame out as the movie's
 * pictures do and lasts exactly as long as the movie; otherwise it lasts until the frames or the
 * last clip end, whichever is later.
 */
public class AudioMuxer {

    public boolean trimmed = false;
    private Project project;
    private File outputFile;

    private static final int FRAME_BYTES = AudioFileUtils.CHANNELS * 2;

    public AudioMuxer() {
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * The clip's audio decoded to the PCM cache (decoded once, then reused). Sets the clip's
     * duration to the decoded length.
     */
    public File convertToPcm(AudioClip clip) throws Exception {
        File pcm = AudioFileUtils.pcmFileFor(clip.getFile());
        if (!pcm.exists() || pcm.length() == 0) {
            File source = project.getFile(clip.getFile());
            if (!source.exists()) {
                throw new FileNotFoundException(source.getPath());
            }
            // Decoding into a side file and renaming it afterwards means a failed decode never
            // leaves a file that passes the exists-and-non-empty check.
            File partial = new File(pcm.getPath() + ".part");
            new AudioDecoder().decodeToPcm(source.getPath(), partial.getPath());
            if (!partial.renameTo(pcm)) {
                throw new IOException("Cannot write " + pcm.getPath());
            }
        }
        // Bytes divided by 176.4 per millisecond: 1764000 bytes give 10000 ms.
        clip.setDuration(Math.round(pcm.length() / AudioFileUtils.BYTES_PER_MS));
        return pcm;
    }

    private static long toBytes(double ms) {
        // Truncates to bytes, then rounds down to a whole frame: 3 ms gives 529.2, then 529, then
        // 528.
        return (long) (ms * AudioFileUtils.BYTES_PER_MS) / FRAME_BYTES * FRAME_BYTES;
    }

    /**
     * offset is where the clip begins in the mix, from is where reading starts in its PCM file,
     * and length is how much plays; all three are in bytes.
     */
    private static class Track {
        File pcm;
        long offset;
        long from;
        long length;
        float volume;
    }

    /** The expanded frames, without the capture frame when the mix is the movie's. */
    private List<Frame> frames() {
        List<Frame> frames = project.getFrameList().getExpandedFrames();
        if (trimmed) {
            frames.removeIf(frame -> frame.getType() == Frame.FrameType.FrameTypeCapture);
        }
        return frames;
    }

    private List<Track> collectTracks() {
        List<Track> tracks = new ArrayList<>();
        List<Frame> frames = frames();
        double frameDuration = 1000.0 / project.getFps();
        // Clips are compared by identity, so a clip object carried by several frames is placed
        // once, at its first frame.
        IdentityHashMap<AudioClip, Boolean> seen = new IdentityHashMap<>();
        for (int i = 0; i < frames.size(); i++) {
            AudioClip clip = frames.get(i).getAudio();
            if (clip == null || seen.containsKey(clip)) {
                continue;
            }
            seen.put(clip, Boolean.TRUE);
            Track track = new Track();
            try {
                track.pcm = convertToPcm(clip);
            } catch (Exception e) {
                AppLogger.logException(e);
                continue;
            }
            int start = Math.max(0, clip.getStart());
            int stop = clip.getStop();
            // A stop of -1, or one past the decoded length, plays to the end of the decoded audio.
            if (stop < 0 || stop > clip.getDuration()) {
                stop = (int) clip.getDuration();
            }
            if (stop <= start) {
                continue;
            }
            // At 24 fps, frame 1 starts at (int) 41.67 = 41 ms, which is 7232 bytes into the mix.
            track.offset = toBytes((int) (i * frameDuration));
            track.from = toBytes(start);
            // Capped by what the PCM file holds after from, so reading never passes the file's
            // end.
            track.length = Math.min(toBytes(stop - start), (track.pcm.length() - track.from) / FRAME_BYTES * FRAME_BYTES);
            track.volume = clip.getVolume();
            if (track.length > 0) {
                tracks.add(track);
            }
        }
        return tracks;
    }

    public void mixToFile() throws Exception {
        List<Track> tracks = collectTracks();
        // 48 frames at 24 fps give 2000 ms, which is 352800 bytes. An untrimmed mix is then
        // stretched to the end of its latest track.
        long total = toBytes(frames().size() * 1000.0 / project.getFps());
        if (!trimmed) {
            for (Track t : tracks) {
                total = Math.max(total, t.offset + t.length);
            }
        }

        List<RandomAccessFile> inputs = new ArrayList<>();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            for (Track t : tracks) {
                inputs.add(new RandomAccessFile(t.pcm, "r"));
            }
            writeWaveHeader(out, total);

            int chunk = AudioFileUtils.SAMPLE_RATE * FRAME_BYTES;
            // One int per 16-bit sample, so overlapping clips can sum past the 16-bit range before
            // the clamp below.
            int[] sum = new int[chunk / 2];
            byte[] read = new byte[chunk];
            ByteBuffer result = ByteBuffer.allocate(chunk).order(ByteOrder.LITTLE_ENDIAN);
            for (long pos = 0; pos < total; pos += chunk) {
                int n = (int) Math.min(chunk, total - pos);
                java.util.Arrays.fill(sum, 0);
                for (int k = 0; k < tracks.size(); k++) {
                    Track t = tracks.get(k);
                    // Overlap of the block [pos, pos + n) with the track's span [offset, offset +
                    // length). A track outside the block adds nothing.
                    long begin = Math.max(pos, t.offset);
                    long end = Math.min(pos + n, t.offset + t.length);
                    if (begin >= end) {
                        continue;
                    }
                    RandomAccessFile in = inputs.get(k);
                    // Mix position begin lies begin - offset bytes into the clip's played range,
                    // which starts at from in its file.
                    in.seek(t.from + begin - t.offset);
                    int len = (int) (end - begin);
                    in.readFully(read, 0, len);
                    ByteBuffer samples = ByteBuffer.wrap(read, 0, len).order(ByteOrder.LITTLE_ENDIAN);
                    int at = (int) (begin - pos) / 2;
                    for (int s = 0; s < len / 2; s++) {
                        sum[at + s] += Math.round(samples.getShort() * t.volume);
                    }
                }
                result.clear();
                for (int s = 0; s < n / 2; s++) {
                    result.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[s])));
                }
                out.write(result.array(), 0, n);
            }
        } finally {
            // The readers are closed even when mixing throws; the try statement closes the output
            // stream.
            for (RandomAccessFile in : inputs) {
                in.close();
            }
        }
    }

    /**
     * A 44-byte header: the RIFF size counts the 36 header bytes after it plus the data. Then
     * comes a 16-byte fmt chunk with format 1, the channel count, 44100 Hz, 176400 bytes per
     * second, 4-byte blocks and 16 bits, and then the data size. AacEncoder.encode reads this
     * layout back.
     */
    static void writeWaveHeader(OutputStream out, long dataBytes) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes("US-ASCII"));
        header.putInt((int) (36 + dataBytes));
        header.put("WAVE".getBytes("US-ASCII"));
        header.put("fmt ".getBytes("US-ASCII"));
        header.putInt(16);
        header.putShort((short) 1);
        header.putShort((short) AudioFileUtils.CHANNELS);
        header.putInt(AudioFileUtils.SAMPLE_RATE);
        header.putInt(AudioFileUtils.SAMPLE_RATE * FRAME_BYTES);
        header.putShort((short) FRAME_BYTES);
        header.putShort((short) 16);
        header.put("data".getBytes("US-ASCII"));
        header.putInt((int) dataBytes);
        out.write(header.array());
    }
}
