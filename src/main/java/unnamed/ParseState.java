package unnamed;

public final class ParseState {
  public int index;
  public int offset;
  public int length;
  public byte scale;
  public boolean flag;
  public byte mode;
  
  public final void reset() {
    index = 0;
    offset = 0;
    length = 0;
    scale = 0;
    flag = false;
    mode = 0;
  }
}
