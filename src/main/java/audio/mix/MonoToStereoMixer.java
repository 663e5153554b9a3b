package audio.mix;

import java.nio.ShortBuffer;

/**
 * Mix a mono signal to stereo.
 */
public class MonoToStereoMixer implements Mixer {

	/**
	 * Mix soundbuffer from mono to stereo.
	 */
	public MonoToStereoMixer() {
	}

	@Override
	public void mix(ShortBuffer input, int inchannel, ShortBuffer output,
			int outchannel) {
		
		int length = input.remaining();
		// Each input sample takes two output slots, so an output with 7 free slots takes only 3
		// input samples.
		length = Math.min(length, output.remaining()/2);
		
		for (int i=0; i<length; i++) {
			short sample = input.get();
			output.put(sample);
			output.put(sample);
		}
	}

	@Override
	public int outputSize(int bufferSize, int inchannels, int outchannels) {
		return bufferSize * 2;
	}

}
