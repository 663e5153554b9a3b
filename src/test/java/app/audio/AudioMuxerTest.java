package app.audio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media.MediaFileManager;
import stopmotion.project.Frame;
import stopmotion.project.Project;

/**
 * The mixing rules: a clip sounds from its frame's time, from its start to its stop, at its
 * volume, added to the other clips; a trimmed mix lasts as long as the movie.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioMuxerTest {

    private Project project;

    static void writePcm(String fileName, int ms, short value) throws Exception {
        int frames = (int) (ms * AudioFileUtils.SAMPLE_RATE / 1000L);
        ByteBuffer b = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames * 2; i++) {
            b.putShort(value);
        }
        try (FileOutputStream out = new FileOutputStream(AudioFileUtils.pcmFileFor(fileName))) {
            out.write(b.array());
        }
    }

    static Frame frameWithClip(String file, int start, int stop, float volume) {
        Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
        AudioClip clip = new AudioClip(null, file, 0L, AudioClip.ClipType.SoundEffect);
        clip.setStart(start);
        clip.setStop(stop);
        clip.setVolume(volume);
        frame.setAudio(clip);
        return frame;
    }

    /** At 10 fps: frames 0, 1 (held for two), 2, 3, then the capture frame: 600 ms. */
    static Project projectWithClips() throws Exception {
        Project project = new Project(null);
        project.create();
        project.setFps(10);
        writePcm("quiet.m4a", 300, (short) 1000);
        writePcm("two.m4a", 200, (short) 2000);
        writePcm("loud.m4a", 300, (short) 32000);
        Frame held = frameWithClip("quiet.m4a", 100, 200, 0.5f);
        held.setDuration(2);
        project.getFrameList().insertFramesAt(Arrays.asList(
                new Frame(Frame.FrameType.FrameTypeImage),
                held,
                frameWithClip("two.m4a", 0, -1, 1.0f),
                frameWithClip("loud.m4a", 0, -1, 1.0f)), Arrays.asList(0, 1, 2, 3));
        return project;
    }

    @Before
    public void setUp() throws Exception {
        MediaFileManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        project = projectWithClips();
    }

    private static short sampleAt(RandomAccessFile wav, int ms) throws Exception {
        wav.seek(44 + (ms * AudioFileUtils.SAMPLE_RATE / 1000L) * 4);
        return Short.reverseBytes(wav.readShort());
    }

    private File mix(boolean trimmed) throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mix.wav");
        AudioMuxer muxer = new AudioMuxer();
        muxer.trimmed = trimmed;
        muxer.setProject(project);
        muxer.setOutputFile(out);
        muxer.mixToFile();
        return out;
    }

    @Test
    public void eachClipSoundsAtItsFrameFromStartToStopAtItsVolume() throws Exception {
        try (RandomAccessFile wav = new RandomAccessFile(mix(true), "r")) {
            assertEquals(0, sampleAt(wav, 50));
            // The held frame starts at 100 ms; its clip plays 100..200 ms of its file at half volume.
            assertEquals(500, sampleAt(wav, 150));
            assertEquals(0, sampleAt(wav, 250));
            // The next frame starts after the hold, at 300 ms, and plays its clip to the end.
            assertEquals(2000, sampleAt(wav, 350));
            // Clips that overlap are added, and the sum is clipped to 16 bits.
            assertEquals(Short.MAX_VALUE, sampleAt(wav, 450));
            // A trimmed mix ends with the movie (5 frames without the capture frame, 500 ms),
            // cutting the last clip.
            assertEquals(44 + 500 * 176.4, wav.length(), 4);
        }
    }

    @Test
    public void untrimmedMixLastsUntilTheLastClipEnds() throws Exception {
        try (RandomAccessFile wav = new RandomAccessFile(mix(false), "r")) {
            assertEquals(44 + 700 * 176.4, wav.length(), 4);
            assertEquals(32000, sampleAt(wav, 650));
        }
    }

    @Test
    public void convertToPcmGivesTheClipItsRealLength() throws Exception {
        AudioClip clip = new AudioClip(null, "two.m4a", 0L, AudioClip.ClipType.Recording);
        AudioMuxer muxer = new AudioMuxer();
        muxer.setProject(project);
        muxer.convertToPcm(clip);
        assertEquals(200, clip.getDuration());
        // A stop of -1 ("end") is the end of the file.
        assertEquals(200, clip.getStop());
    }
}
