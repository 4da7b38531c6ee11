/*
 * Mutable holder for parse results; reset returns every field to zero or false so one instance can
 * be reused.
 */
package unnamed;

public final class ParseState {
  public int fileSize;
  public int sampleRate;
  public int dataOffset;
  public byte framesPerSecond;
  public boolean vbr;
  public byte mpegVersion;
  
  public final void reset() {
    fileSize = 0;
    sampleRate = 0;
    dataOffset = 0;
    framesPerSecond = 0;
    vbr = false;
    mpegVersion = 0;
  }
}
