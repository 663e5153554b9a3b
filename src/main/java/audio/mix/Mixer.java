package audio.mix;

import java.nio.ShortBuffer;

/**
 * Defines an interface to mix sound samples from a buffer with different channel
 * into another buffer.
 */
public interface Mixer {

	/**
	 * Shared instances that AdaptiveMixer picks from. The shown mixers have no fields, so one
	 * instance can serve every caller.
	 */
	static final Mixer screen = new ScreenMixer();
	static final Mixer duplicate = new MonoToStereoMixer();
	static final Mixer copy = new CopyMixer();

	/**
	 * Mix soundbuffer from inchannels to outchannels.
	 * 
	 * @param input Input sound buffer
	 * @param inchannel Number of input channels
	 * @param output Output sound buffer
	 * @param outchannel Number of output channels
	 */
	public void mix(ShortBuffer input, int inchannel, ShortBuffer output, int outchannel);
	
	/**
	 * Return the required length of the output buffer
	 * of the mixed buffer.
	 * 
	 * @param bufferSize Length of the input buffer
	 * @param inchannels Number of input channels
	 * @param outchannel Number of output channels
	 */
	public int outputSize(int bufferSize, int inchannels, int outchannel);
	
}
