package unnamed;

/**
 * Finds the first MPEG audio Layer III frame header in a sliding four-byte window.
 * Gives up, not valid, when no header turns up within a scan limit.
 */
public final class FrameSync {
	// bytes looked at before giving up (the end of a file repeats its last window)
	private static final int maxScan = 65536;

	private final FrameHeader header = new FrameHeader();

	private int scanned = 0;

	private boolean synced = false;

	private boolean valid = false;

	public final void feed(byte b0, byte b1, byte b2, byte b3) {
		scanned++;
		// An FF byte, then one with its top three bits set: the 11 sync bits of an MPEG audio
		// header.
		if ((b0 & 0xFF) == 0xFF && (b1 & 0xE0) == 0xE0) {
			header.set(b0, b1, b2, b3);
			// synced only at a Layer III header the player can use, not at one in a tag (UTF-16's FF FE)
			valid = header.getVersion() != 1 && header.getLayer() == 1
					&& header.getBitrateIndex() != 0 && header.getBitrateIndex() != 15
					&& header.getSampleRateIndex() != 3;
			synced = valid;
		}
		// Past the limit synced turns true with valid false, so the caller stops feeding and
		// checks isValid.
		if (!synced && scanned > maxScan) {
			synced = true;
		}
	}

	public final boolean isSynced() {
		return synced;
	}

	public final boolean isValid() {
		return valid;
	}

	public final boolean isMpeg1() {
		return header.getVersion() == 3;
	}

	public final byte getSampleRateIndex() {
		return header.getSampleRateIndex();
	}

	// kbit/s
	public final int getBitrate() {
		if (isMpeg1())
			return Tables.bitrateTableMpeg1[header.getBitrateIndex()];
		return Tables.bitrateTableMpeg2[header.getBitrateIndex()];
	}
}
