/*
 * Holds a two-byte character code with its list position, and turns the code into a byte offset
 * into a two-byte-per-cell table for encoding 2 or 3.
 */
package unnamed;

public final class GbkChar {
	public int hi;
	private int lo;
	public int position;
	public int offset;
	public char symbol;
	
	public GbkChar(int hi,int lo,int position) {
		this.hi=hi;
		this.lo=lo;
		this.position=position;
	}
	
	/** Returns the two-byte character code */
	public final int getCode() {
		return hi*256+lo;
	}
	
	/** Computes offset for each Chinese char. */
	public final void computeOffset(int encoding) {
		if (hi<161 || lo<0)
			offset=-1;
		else {
			switch (encoding) {
			case 2:
				// Example: hi=0xA2, lo=0xA3 gives ((1*94)+2)*2 = 192.
				offset=((hi-0xa1)*94+(lo-0xa1))*2;
				break;
			case 3:
				if (lo>126)
					offset=((hi-0xa1)*157+127-64+lo-0xa1)*2;
				else
					offset=((hi-0xa1)*157+lo-64)*2;
				break;
			default:
				offset=-1;
				break;
			}
		}
	}
	

}
