package audio.mix;

import java.nio.ShortBuffer;

/**
 * A simple mixer to mix two stereo channesl into one mono channel.
 * The screen mixer has the following main properties:
 * <p>
 * <ul>
 * <li> It mixed sounds are still recognizable.
 * </ul>
 */
public class ScreenMixer implements Mixer {

	/**
	 * Standard constructor.
	 */
	public ScreenMixer() {
	}

	@Override
	public void mix(ShortBuffer input, int inchannels, ShortBuffer output,
			int outchannels) {
		
		// Mix stereo to mono.
		int length = input.remaining() / 2;
		// Each output sample uses two input samples. The loop stops at whichever buffer runs out
		// first.
		length = Math.min(length, output.remaining());
		
		for (int i = 0; i < length; ++i) {
			
			// Shift the signed samples into 0..65535 so the formula below works on unsigned
			// values.
			int i1 = ((int) input.get() )  + 32768;
			int i2 = ((int) input.get() )  + 32768;
			
			// The screen formula applies only when both samples are at or above the midpoint;
			// otherwise the values are multiplied, e.g. 16384 and 16384 give 8192.
			int result = 
				i1 >= 32768 && i2 >= 32768 ?
				(i1 + i2) * 2 - (int) ((long) i1 * i2 / 32768) - 65535 :
				i1 * i2 / 32768;
			
			// 65536 - 32768 would exceed the short maximum.
			result = result >= 65536 ? 
				65535 : result;
				
			output.put((short) (result - 32768));
		}

	}

	@Override
	public int outputSize(int bufferSize, int inchannels, int outchannel) {
		// One output sample per input pair, e.g. 1024 stereo samples give 512.
		return bufferSize / 2;
	}

}
