/*
 * Checks AdaptiveMixer's channel conversion through the Mixer interface: each case sizes the
 * output from outputSize(), runs mix() and requires every promised slot to be filled. Mono to
 * stereo duplicates samples, stereo to mono blends each pair, equal channel counts copy.
 */
package audio.mix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ShortBuffer;
import org.junit.Test;

public class AdaptiveMixerTest {

    /**
     * A nonzero remaining() means outputSize() promised more samples than mix() wrote.
     */
    private static short[] mix(short[] in, int inChannels, int outChannels) {
        Mixer mixer = new AdaptiveMixer();
        ShortBuffer out = ShortBuffer.allocate(mixer.outputSize(in.length, inChannels, outChannels));
        mixer.mix(ShortBuffer.wrap(in), inChannels, out, outChannels);
        assertEquals("mix() writes what outputSize() promised", 0, out.remaining());
        return out.array();
    }

    @Test
    public void monoIsDuplicatedToStereo() {
        assertArrayEquals(new short[] {5, 5, -7, -7}, mix(new short[] {5, -7}, 1, 2));
    }

    /**
     * For the second pair, -32768 shifts to 0, the product is 0, and shifting back gives -32768.
     */
    @Test
    public void stereoIsScreenedToMono() {
        // Below the midpoint the shifted samples are multiplied: 16384 * 16384 / 32768 = 8192.
        assertArrayEquals(new short[] {-24576, -32768}, mix(new short[] {-16384, -16384, -32768, -32768}, 2, 1));
    }

    /**
     * Two full-scale samples must give 32767 again, not a value wrapped past the short range.
     */
    @Test
    public void loudStereoStaysLoudInMono() {
        // At or above the midpoint the screen formula applies: full scale stays full scale.
        assertArrayEquals(new short[] {32767}, mix(new short[] {32767, 32767}, 2, 1));
    }

    @Test
    public void sameChannelsAreCopied() {
        // Three samples at two channels each way are still copied as they are.
        assertArrayEquals(new short[] {1, 2, 3}, mix(new short[] {1, 2, 3}, 2, 2));
    }
}
