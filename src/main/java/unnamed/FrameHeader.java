/*
 * Holds the three bytes that follow an MP3 frame's sync byte and extracts the version, layer, CRC,
 * bitrate, sample-rate, padding and channel-mode bit fields from them.
 */
package unnamed;

public final class FrameHeader {
	public byte header0;

	public byte header1;

	public byte header2;

	public final byte getVersion() {
		// For header bytes FF FB, header0 is 0xFB: shifting right by 3 and masking gives 3, and
		// getLayer gives (0xFB >> 1) & 3 = 1.
		byte version = (byte) (header0 >> 3 & 3);
		return version;
	}

	public final byte getLayer() {
		byte layer = (byte) (header0 >> 1 & 3);

		return layer;
	}

	/**
	 * A set low bit means no CRC follows the header, so the result is the inverse of that bit.
	 */
	public final boolean isCrcProtected() {
		byte crc = (byte) (header0 & 1);
		if (crc == 1)
			return false;
		else
			return true;
	}

	public final byte getBitrateIndex() {
		byte bitidx = (byte) (header1 >> 4 & 0xF);

		return bitidx;
	}

	public final byte getSampleRateIndex() {
		byte sridx = (byte) (header1 >> 2 & 3);

		return sridx;
	}

	public final byte isPadded() {
		byte padding = (byte) (header1 >> 1 & 1);

		return padding;
	}

	public final byte getChannelMode() {
		byte channelMode = (byte) (header2 >> 6 & 3);

		return channelMode;
	}

	public final void clear() {
		header0 = 0;
		header1 = 0;
		header2 = 0;
	}

	// The first byte (sync) is not stored
	public final void set(byte h3, byte h2, byte h1, byte h0) {
		header0 = h2;
		header1 = h1;
		header2 = h0;
	}
}
