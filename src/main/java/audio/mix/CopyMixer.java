package audio.mix;

import java.nio.ShortBuffer;

/**
 * A simple mixer that copies the input samples unchanged into the output.
 */
public class CopyMixer implements Mixer {

	/**
	 * Standard constructor.
	 */
	public CopyMixer() {
	}

	@Override
	public void mix(ShortBuffer input, int inchannel, ShortBuffer output,
			int outchannel) {
		
		// Copies all remaining input. ShortBuffer.put throws BufferOverflowException if output has
		// less room.
		output.put(input);
	}

	@Override
	public int outputSize(int bufferSize, int inchannels, int outchannel) {
		return bufferSize;
	}

}
