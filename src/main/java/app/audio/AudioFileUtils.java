package app.audio;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.media.AppLogger;
import app.media.MediaFileManager;

import stopmotion.project.Frame;
import stopmotion.project.Project;

/**
 * Where decoded audio is cached and what may be copied into a project as it is. Decoded audio is
 * raw 16-bit little-endian PCM, interleaved stereo at 44.1 kHz, without a header.
 */
public class AudioFileUtils {

    public static final int SAMPLE_RATE = 44100;
    public static final int CHANNELS = 2;
    /** Bytes of one millisecond of cached PCM. */
    public static final double BYTES_PER_MS = SAMPLE_RATE * CHANNELS * 2 / 1000.0;

    public AudioFileUtils() {
    }

    public String getCacheDirectory() {
        return MediaFileManager.getInstance().getCacheSubdir("audio").getPath();
    }

    /**
     * True only for AAC in an MP4 container, the only kind that may be copied byte for byte into
     * an .m4a file.
     */
    public boolean isSupportedAudio(FileDescriptor fd, String fileName) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer header = ByteBuffer.allocate(12);
            channel.read(header, 0);
            if (header.position() < 12 || header.get(4) != 'f' || header.get(5) != 't' || header.get(6) != 'y' || header.get(7) != 'p') {
                return false;
            }
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(fd);
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(format.getString(MediaFormat.KEY_MIME))) {
                        return true;
                    }
                }
            } finally {
                extractor.release();
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        return false;
    }

    /**
     * The played length of the frame's clip in frames at the project's fps, rounded up; -1 when
     * the frame has no clip or its length is unknown.
     */
    public static int getFrameCount(Frame frame, Project project) {
        AudioClip clip = frame.getAudio();
        if (clip == null) {
            return -1;
        }
        if (clip.getPath() == null && clip.getFile() != null) {
            clip.setPath(project.getFile(clip.getFile()).getPath());
        }
        int length = clip.getStop() - clip.getStart();
        if (length <= 0) {
            return -1;
        }
        return (int) Math.ceil(length * project.getFps() / 1000.0);
    }

    static File pcmFileFor(String fileName) {
        return new File(new AudioFileUtils().getCacheDirectory(), MediaFileManager.getBaseName(fileName) + ".pcm");
    }
}
