package audio.mix;

import java.nio.ShortBuffer;

/**
 * Advanced sound mixer.
 */
public class AdaptiveMixer implements Mixer {
	
	public AdaptiveMixer() {
	}
	
	@Override
	public void mix(ShortBuffer input, int inchannel, ShortBuffer output,
			int outchannel) {
		
		// This mixer has different mixing defintion based on
		// the in/out channels:
		//   1. mono -> stereo   = Duplicate each input sample to every channel.
		//   2. stereo -> mono   = Screen mixer.
		//   3. same channels    = Copy the input unchanged.
		
		Mixer mixer = Mixer.copy;
		// Only the relation of the counts is tested, not their values. Both 2 -> 1 and 6 -> 2 go
		// to the screen mixer, which always reads samples in pairs.
		mixer = inchannel > outchannel ? Mixer.screen : mixer;
		mixer = inchannel < outchannel ? Mixer.duplicate : mixer;
				
		mixer.mix(input, inchannel, output, outchannel);
	}

	@Override
	public int outputSize(int bufferSize, int inchannels, int outchannel) {
		
		// Must pick the same mixer as mix(), or the size reported here won't match what mix()
		// writes.
		Mixer mixer = Mixer.copy;
		mixer = inchannels > outchannel ? Mixer.screen : mixer;
		mixer = inchannels < outchannel ? Mixer.duplicate : mixer;
		
		return mixer.outputSize(bufferSize, inchannels, outchannel);
	}

}
