/*
 * Constant lookup tables shared by anything implementing or referencing this interface, each
 * indexed by a small bit field.
 */
package unnamed;

public interface Tables {
  /**
   * Sixteen entries each, so a 4-bit index can select any slot; index 0 holds 0 and index 15 holds
   * -1.
   */
  static final int[] bitrateTableMpeg1 = createBitrateTableMpeg1();
  static final int[] bitrateTableMpeg2 = createBitrateTableMpeg2();
  static final byte[] framesPerSecondMpeg1 = createFramesPerSecondMpeg1();
  static final byte[] framesPerSecondMpeg2 = createFramesPerSecondMpeg2();
  static final byte[] sampleRateBitsMpeg1 = createSampleRateBitsMpeg1();
  static final byte[] sampleRateBitsMpeg2 = createSampleRateBitsMpeg2();
  static final byte[] modeBits = {2, 1, 4, 8};
  /**
   * Each mask table has sixteen entries, with single-bit values in one half and zeros in the
   * other; bitMaskLow[3] and bitMaskHigh[11] are both 8, and -128 is the byte with only the top
   * bit set.
   */
  static final byte[] bitMaskHigh = createBitMaskHigh();
  static final byte[] bitMaskLow = createBitMaskLow();
  
  /**
   * These have four entries, like the byte tables above, and their last entry is zero, as the last
   * entry of those tables is.
   */
  static final double[] framesPerSecondExcessMpeg1 = {0.71875D, 0.33333D, 0.22222D, 0.0D};
  static final double[] framesPerSecondExcessMpeg2 = {0.85937D, 0.16666D, 0.11111D, 0.0D};
  
  static int[] createBitrateTableMpeg1() {
    return new int[] {
      0, 32, 40, 48, 56, 64, 80, 96,
      112, 128, 160, 192, 224, 256, 320, -1
    };
  }
  
  static int[] createBitrateTableMpeg2() {
    return new int[] {
      0, 8, 16, 24, 32, 40, 48, 56,
      64, 80, 96, 112, 128, 144, 160, -1
    };
  }
  
  static byte[] createFramesPerSecondMpeg1() {
    return new byte[] {39, 42, 28, 0};
  }
  
  static byte[] createFramesPerSecondMpeg2() {
    return new byte[] {20, 21, 14, 0};
  }
  
  static byte[] createSampleRateBitsMpeg1() {
    return new byte[] {2, 1, 4, 0};
  }
  
  static byte[] createSampleRateBitsMpeg2() {
    return new byte[] {16, 8, 32, 0};
  }
  
  static byte[] createBitMaskHigh() {
    byte[] t = new byte[16];
    t[8] = 1;  t[9] = 2;  t[10] = 4;  t[11] = 8;
    t[12] = 16; t[13] = 32; t[14] = 64; t[15] = -128;
    return t;
  }
  
  static byte[] createBitMaskLow() {
    byte[] t = new byte[16];
    t[0] = 1; t[1] = 2; t[2] = 4; t[3] = 8;
    t[4] = 16; t[5] = 32; t[6] = 64; t[7] = -128;
    return t;
  }
}
