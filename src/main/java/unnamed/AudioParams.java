package unnamed;

// SBC stream parameters worked out by SbcMp3Reader from a file's header
public final class AudioParams {
	public int sampleRate;
	public int channels;
	public int joint;
	public int allocation;
	public int blocks;
	public int subbands;
	public int frameSize;
	public int bitrate;
	public int frameCount;

	public final void reset() {
		sampleRate = 0;
		channels = 0;
		joint = 0;
		allocation = 0;
		blocks = 0;
		subbands = 0;
		frameSize = 0;
		bitrate = 0;
		frameCount = 0;
	}
}
