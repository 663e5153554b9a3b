/*
 * Tests the audio paths through Robolectric's MediaExtractor and MediaCodec shadows, registered
 * per test with pass-through codecs that copy each input buffer to the output: decoding a clip
 * into the stereo 44.1 kHz cache, encoding WAVE data into an .m4a, and the supported-audio check.
 * Each test first points MediaFileManager at the application context. No state is shared between
 * tests except what the shadows hold, keyed by path, file descriptor or MIME type.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import app.media.MediaFileManager;
import stopmotion.project.Project;

/**
 * Decoding and encoding through MediaExtractor, MediaCodec and MediaMuxer (here the host's shadows
 * with a pass-through codec): a clip's file is decoded into the cache's form, stereo at 44.1 kHz;
 * the mix's WAVE data is fed to the AAC encoder and muxed into the .m4a.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCodecTest {

    @Test
    public void monoAt22kIsCachedAsStereoAt44k() throws Exception {
        MediaFileManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        Project project = new Project(null);
        project.create();
        // A one-byte file stands at the clip's path; the samples the decoder sees come from the
        // extractor track registered under the same path below.
        File m4a = project.getFile("voice.m4a");
        try (FileOutputStream out = new FileOutputStream(m4a)) {
            out.write(new byte[] {0});
        }

        // 0.1 s of mono samples 0, 1, 2, ... at 22050 Hz.
        ByteBuffer mono = ByteBuffer.allocate(2205 * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The short counter stays well inside its range, so the samples run 0 to 2204, written
        // little-endian.
        for (short i = 0; i < 2205; i++) {
            mono.putShort(i);
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 1);
        // Registering the track under the file's path ties this format and data to the clip file
        // that convertToPcm is given.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(m4a.getPath()), format, mono.array());
        // With 1024-byte buffers and a lambda that copies input to output, the decoded PCM is
        // exactly the mono samples above.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));

        AudioClip clip = new AudioClip(null, "voice.m4a", 0L, AudioClip.ClipType.Recording);
        AudioMuxer muxer = new AudioMuxer();
        muxer.setProject(project);
        File pcm = muxer.convertToPcm(clip);

        ByteBuffer stereo = ByteBuffer.wrap(Files.readAllBytes(pcm.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 2205 mono frames at 22050 Hz become 4410 frames at 44100 Hz, each two 16-bit channels of
        // 4 bytes: 17640 bytes.
        assertEquals(4410 * 4, stereo.capacity());
        short[] head = new short[8];
        stereo.asShortBuffer().get(head);
        // Each mono sample goes to both channels, and each source frame covers two output frames.
        assertArrayEquals(new short[] {0, 0, 0, 0, 1, 1, 1, 1}, head);
        // 4410 frames at 44100 Hz last 0.1 s, so conversion also sets the clip's duration to 100
        // ms.
        assertEquals(100, clip.getDuration());
    }

    @Test
    public void theWaveDataIsEncodedIntoTheM4a() throws Exception {
        MediaFileManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        // A 4096-byte pass-through encoder, so the encoded track carries the WAVE payload
        // unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File wav = new File(dir, "in.wav");
        // 10000 stereo 16-bit frames of 4 bytes each; the pattern i mod 256 makes a reordered,
        // repeated or dropped chunk show up in the comparison.
        byte[] data = new byte[10000 * 4];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(wav)) {
            // The header goes in front of the payload, but the assertion below expects only the
            // payload to reach the .m4a.
            AudioMuxer.writeWaveHeader(out, data.length);
            out.write(data);
        }
        File m4a = new File(dir, "out.m4a");
        new AacEncoder().encode(wav, m4a);
        assertArrayEquals(data, Files.readAllBytes(m4a.toPath()));
    }

    /**
     * Writes head to a cache file, registers the same 44.1 kHz stereo AAC track for its descriptor
     * on each call and asks AudioFileUtils about it; between calls only the leading bytes and the
     * file name differ.
     */
    private static boolean supported(byte[] head, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(head);
        }
        // The stream stays open through the check because both the track registration and the
        // query use its descriptor.
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(in.getFD()),
                    MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[4]);
            return new AudioFileUtils().isSupportedAudio(in.getFD(), name);
        }
    }

    @Test
    public void onlyAacInAnMp4FileIsCopiedAsItIs() throws Exception {
        MediaFileManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        byte[] mp4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};
        byte[] adts = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0, 0x1F, (byte) 0xFC, 0, 0, 0, 0, 0};
        // Both files carry the same AAC track, so the different answers come from the leading
        // bytes and the name alone.
        assertEquals(true, supported(mp4, "song.m4a"));
        // AAC without the MP4 container would be mislabelled as .m4a: it is encoded instead.
        assertEquals(false, supported(adts, "song.aac"));
    }
}
