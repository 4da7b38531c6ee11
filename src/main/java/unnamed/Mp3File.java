/*
 * Reads an MP3 file's title, artist, album and playing time. The constructor first scans for the
 * first frame header to compute durationSeconds and set fileLength and validFrame, closing the
 * file afterwards. It then reopens the file to read tags: ID3v2 text frames at the start, else the
 * ID3v1 block in the last 128 bytes, else the file name. The connection, stream and running
 * bytesRead count are shared by all read helpers, and openFile resets the count. Tag text passes
 * through decodeText, which guesses a single-byte, GB or Big5 encoding and maps double-byte pairs
 * through a bundled table.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Mp3File {
	public String title = null;

	public String artist = null;

	public String album = null;

	public int durationSeconds;

	private FileConnection connection = null;

	private DataInputStream stream = null;

	/**
	 * Bytes consumed since openFile; serves as the stream position and locates the frame start.
	 */
	private long bytesRead = 0;

	private long fileLength = 0;

	private boolean validFrame;

	public Mp3File(String path) {
		// parseFile relies on fileLength from this first pass, so these two calls must stay in
		// this order.
		readFrameInfo(path);
		if (validFrame) {
			parseFile(path);
		} else {
			// With no valid frame header, the file name after the last slash goes into artist and
			// the title gets the default string.
			int lastSlash = path.lastIndexOf('/');
			int length = path.length();

			title = Strings.defaultTitle;
			artist = path.substring(lastSlash + 1, length);
			album = "";
		}
	}

	private void parseFile(String path) {
		if (!openFile(path)) {
			setFileNameTags(path);
			close();
			return;
		}

		// The 10-byte ID3v2 header; its size field counts only the bytes after it.
		byte[] block = readBlock(10);

		int id3Size = parseId3Size(block);
		if (!readId3v2Frames(id3Size)) {
			// Fall back to the ID3v1 tag in the last 128 bytes
			if (!skipBytes(fileLength - bytesRead - 128)) {
				setFileNameTags(path);
				close();
				return;
			}

			byte[] endBlock = readBlock(128);
			if (!readId3v1(endBlock)) {
				setFileNameTags(path);
			}

		}

		fillDefaults(path);

		close();
	}

	private void readFrameInfo(String path) {
		if (!openFile(path)) {
			durationSeconds = 0;
			close();
			return;
		}

		fileLength = getFileSize();
		if (fileLength == -1) {
			durationSeconds = 0;
			close();
			return;
		}

		FrameSync gsh = new FrameSync();

		byte[] ob = new byte[4];

		readInto(ob);
		gsh.feed(ob[0], ob[1], ob[2], ob[3]);

		byte[] nextByte = new byte[1];

		// Slide a four-byte window through the file until a frame header is found
		for (; !gsh.isSynced(); gsh.feed(ob[0], ob[1], ob[2], ob[3])) {
			readInto(nextByte);
			for (int i = 0; i < 3; i++)
				ob[i] = ob[(i + 1)];
			ob[3] = nextByte[0];
		}

		validFrame = gsh.isValid();
		if (validFrame) {
			boolean hasXingFrame = false;
			boolean hasVbriFrame = false;
			// The four header bytes have already been read, so the frame starts four bytes before
			// the current position.
			long frameStartOffset = bytesRead - 4;

			int frameBitrate = gsh.getBitrate();
			boolean mpeg1 = gsh.isMpeg1();
			// the Xing tag follows the side information, shorter in mono; VBRI is at 36 bytes
			boolean mono = (ob[3] & 0xC0) == 0xC0;
			// a frame lasts 1152 samples at 44.1, 48 or 32 kHz (MPEG-1), or 576 at half those rates (MPEG-2)
			double frameSeconds = 1152D / new int[] {44100, 48000, 32000}[gsh.getSampleRateIndex()];

			// For MPEG-1 stereo the tag sits after the 4-byte header and 32 bytes of side
			// information, at offset 36 from the frame start.
			if (mpeg1) {
				skipBytes(mono ? 17 : 32);
				readInto(ob);
				String header = bytesToAscii(ob);
				if ((header.equals("Xing")) || (header.equals("Info"))) {
					hasXingFrame = true;
				}
			} else {
				skipBytes(mono ? 9 : 17);
				readInto(ob);
				String header = bytesToAscii(ob);
				if ((header.equals("Xing")) || (header.equals("Info"))) {
					hasXingFrame = true;
				} else {
					// In either channel mode this puts the next read at frame offset 36: mono 4 +
					// 9 + 4 + 19, stereo 4 + 17 + 4 + 11.
					skipBytes(mono ? 19 : 11);
					readInto(ob);
					if (bytesToAscii(ob).equals("VBRI")) {
						hasVbriFrame = true;
					}
				}
			}
			// Without a Xing or VBRI tag, duration is bytes from the frame start × 8 / (bitrate ×
			// 1000): 4,000,000 bytes at a bitrate of 128 give 32,000,000 / 128,000 = 250 seconds.
			if (hasXingFrame) {
				readInto(ob);
				// The four bytes after the tag are flags; bit 0 of the last one says a 4-byte
				// big-endian frame count follows.
				boolean framesFlagSet = (ob[3] & 0x1) == 1;

				if (framesFlagSet) {
					readInto(ob);
					ByteArrayInputStream bais = new ByteArrayInputStream(ob);

					DataInputStream dis = new DataInputStream(bais);
					try {
						// Frame count times seconds per frame, rounded half up: 9000 frames at
						// 44.1 kHz give 9000 × 1152 / 44100 ≈ 235.1, so 235.
						durationSeconds = ((int) (frameSeconds * dis.readInt() + 0.5D));
					} catch (IOException e) {
						durationSeconds = 0;
					}
				} else {
					durationSeconds = 0;
				}
			} else if (!hasVbriFrame) {
				// Constant bitrate: estimate from the size of the audio data
				durationSeconds = ((int) ((fileLength - frameStartOffset) * 8L / (frameBitrate * 1000)));
			} else {
				// Skips the 10 bytes between the VBRI tag and its frame count, which is then
				// converted like the Xing count.
				skipBytes(10);
				readInto(ob);
				ByteArrayInputStream bais = new ByteArrayInputStream(ob);

				DataInputStream dis = new DataInputStream(bais);
				try {
					durationSeconds = ((int) (frameSeconds * dis.readInt() + 0.5D));
				} catch (IOException e) {
					durationSeconds = 0;
				}
			}
		} else {
			durationSeconds = 0;
		}
		close();
	}

	/**
	 * Returns null unless given exactly four bytes, each cast to one char, so the result compares
	 * directly with four-letter tags.
	 */
	private static String bytesToAscii(byte[] ob) {
		String ret = null;
		if (ob == null)
			return ret;

		if (ob.length != 4)
			return ret;

		ret = "";

		for (int i = 0; i < ob.length; i++) {
			ret += (char) ob[i];
		}

		return ret;
	}

	/**
	 * Fills the caller's array and reports success; bytesRead advances only when the whole array
	 * was read.
	 */
	private boolean readInto(byte[] block) {
		try {
			stream.readFully(block);
			bytesRead += block.length;
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	private byte[] readBlock(int length) {
		byte[] block = new byte[length];

		try {
			stream.readFully(block);
			bytesRead += length;
		} catch (IOException e) {
			return null;
		}

		return block;
	}

	/**
	 * Strips leading and trailing bytes in 0..32 (NUL padding, controls, spaces); bytes of 0x80
	 * and up are negative as Java bytes and are kept. "Abc" followed by 27 zero bytes yields 3
	 * bytes; an all-blank field is counted from both ends, making nlen negative, so null is
	 * returned.
	 */
	private static byte[] trimBytes(byte[] bytes) {
		byte[] ret = null;
		int trimCharCount = 0;
		int endCharCount = 0;

		for (int i = 0; (i < bytes.length)
				&& (bytes[i] >= 0 && bytes[i] <= 32); i++) {
			trimCharCount++;
		}

		for (int i = bytes.length - 1; (i >= 0) && (bytes[i] >= 0)
				&& (bytes[i] <= 32); i--) {
			endCharCount++;
		}

		int idx = 0;

		int nlen = bytes.length - endCharCount - trimCharCount;

		if (nlen <= 0)
			return ret;
		ret = new byte[nlen];

		for (int i = 0; i < nlen; i++)
			ret[(idx++)] = bytes[(trimCharCount + i)];
		return ret;
	}

	/**
	 * The 128-byte block holds "TAG", then 30-byte title, artist and album fields at offsets 3, 33
	 * and 63; one 30-byte buffer is reused for each field.
	 */
	private boolean readId3v1(byte[] block) {
		if (block == null)
			return false;

		String id3 = "";

		for (int i = 0; i < 3; i++) {
			id3 += (char) block[i];
		}

		if (id3.equals("TAG")) {
			byte[] ob = new byte[30];
			for (int i = 0; i < 30; i++) {
				ob[i] = block[(i + 3)];
			}

			byte[] trimmed = trimBytes(ob);
			title = (trimmed == null ? null : decodeText(trimmed,
					trimmed.length));
			for (int i = 30; i < 60; i++) {
				ob[(i - 30)] = block[(i + 3)];
			}

			trimmed = trimBytes(ob);
			artist = (trimmed == null ? null : decodeText(trimmed,
					trimmed.length));
			for (int i = 60; i < 90; i++) {
				ob[(i - 60)] = block[(i + 3)];
			}

			trimmed = trimBytes(ob);
			album = (trimmed == null ? null : decodeText(trimmed,
					trimmed.length));
			return true;
		}

		return false;
	}

	/**
	 * Reads 10-byte frame headers until bytesRead reaches id3Size, decoding only the title, lead
	 * artist and album frames and skipping others by their size; a failed header read or skip
	 * returns false so parseFile falls back to ID3v1.
	 */
	private boolean readId3v2Frames(final int id3Size) {
		if (id3Size == -1)
			return false;

		class Frame {
			String frameId = null;

			int frameSize = -1;

			public final void parseHeader(byte[] block) {
				if (block == null) {
					frameId = null;
					frameSize = -1;
					return;
				}
				frameId = "";
				for (int i = 0; i < 4; i++) {
					frameId += (char) block[i];
				}
				// Plain big-endian 32-bit size: bytes 00 00 01 05 give 256 + 5 = 261. The flag
				// bytes at 8 and 9 are not read.
				frameSize = ((block[4] & 0xFF) * 16777216
						+ (block[5] & 0xFF) * 65536 + (block[6] & 0xFF) * 256
						+ (block[7] & 0xFF));
			}

			public final String decodeValue(byte[] value) {
				String ret = null;

				if ((frameSize == -1) || (frameId == null))
					return ret;

				byte[] obmp3 = new byte[frameSize];

				int curpos = 0;

				// Drop zero bytes (encoding marker and terminators)
				for (int i = 0; i < frameSize; i++) {
					if (value[i] != 0) {
						obmp3[curpos] = value[i];
						curpos++;
					}
				}

				ret = decodeText(obmp3, curpos);
				return ret;
			}
		}

		Frame f = new Frame();

		while (bytesRead < id3Size) {
			byte[] header = readBlock(10);
			f.parseHeader(header);

			if (f.frameId == null) {
				return false;
			}

			if (f.frameId.equals("TIT2")) {
				byte[] value = readBlock(f.frameSize);
				title = f.decodeValue(value);
			} else if (f.frameId.equals("TPE1")) {
				byte[] value = readBlock(f.frameSize);
				artist = f.decodeValue(value);
			} else if (f.frameId.equals("TALB")) {
				byte[] value = readBlock(f.frameSize);
				album = f.decodeValue(value);
			} else if (!skipBytes(f.frameSize)) {
				return false;
			}
		}

		return true;
	}

	private boolean skipBytes(long length) {
		try {
			// skip may pass over fewer bytes than asked: skip again for the rest
			long skipped;
			while (length > 0 && (skipped = stream.skip(length)) > 0) {
				bytesRead += skipped;
				length -= skipped;
			}
		} catch (IOException e) {
			return false;
		}

		return length <= 0;
	}

	private static int parseId3Size(byte[] block) {
		if (block == null) {
			return -1;
		}

		String id3 = "";

		for (int i = 0; i < 3; i++) {
			id3 += (char) block[i];
		}

		if (id3.equals("ID3")) {
			// Synchsafe integer: seven bits per byte
			int b0 = block[6] & 0x7F;
			int b1 = block[7] & 0x7F;
			int b2 = block[8] & 0x7F;
			int b3 = block[9] & 0x7F;

			// Size bytes 00 00 02 01 give 2 × 128 + 1 = 257.
			return b0 * 2097152 + b1 * 16384 + b2 * 128 + b3;
		}

		return -1;
	}

	private long getFileSize() {
		try {
			return connection.fileSize();
		} catch (IOException e) {
		}
		return -1;
	}

	private void setFileNameTags(String path) {
		title = path.substring(path.lastIndexOf('/') + 1, path.length());
		artist = Strings.unknown;
		album = Strings.unknown;
	}

	/**
	 * Accepts only paths ending in .mp3 in any letter case; an exception while opening closes
	 * whatever was opened and returns false.
	 */
	private boolean openFile(String file) {
		if (!file.toLowerCase().endsWith(".mp3")) {
			connection = null;
			stream = null;
			return false;
		}
		try {
			connection = (FileConnection) Connector.open(file, Connector.READ);

			if (connection == null) {
				return false;
			}

			stream = connection.openDataInputStream();
			if (stream == null) {
				return false;
			}

			bytesRead = 0;
			return true;
		} catch (Exception e) {
		}
		close();

		return false;
	}

	/**
	 * Retries each close until it stops throwing, then nulls both fields so a second call does
	 * nothing and the next openFile starts fresh.
	 */
	private void close() {
		if (connection != null) {
			boolean closed = false;
			while (!closed) {
				try {
					connection.close();
				} catch (IOException e) {
					continue;
				}
				closed = true;
			}

		}

		if (stream != null) {
			boolean closed = false;
			while (!closed) {
				try {
					stream.close();
				} catch (IOException e) {
					continue;
				}
				closed = true;
			}

		}

		connection = null;
		stream = null;
	}

	/**
	 * Splits the bytes into one- or two-byte characters, sorts them by table code so the table is
	 * read in one forward pass, looks up symbols, then joinChars restores the original order.
	 */
	private String decodeText(byte[] input, int size) {
		int encoding = detectEncoding(input, size);

		Vector charSequence = splitChars(input, size);

		GbkChar[] k = new GbkChar[charSequence.size()];
		for (int i = 0; i < charSequence.size(); i++) {
			k[i] = (GbkChar) charSequence.elementAt(i);
		}

		sortByOffset(k);

		loadCharTable(k, encoding);

		return joinChars(k);
	}

	/**
	 * Yields 0..255: (byte) 0xB0, which is -80, becomes 176.
	 */
	private static int toUnsigned(byte valByte) {
		return valByte << 24 >>> 24;
	}

	// 1: no double-byte characters, 2: GB table, 3: Big5 table
	private static int detectEncoding(byte[] input, int size) {
		int gbkSpecificChars = 0;
		int big5SpecificChars = 0;
		int countAfi = 0;
		int countF8Fe = 0;

		// A byte of 161 or more with a byte after it starts a pair; trail bytes 64..126, or leads
		// 164..175 or 248..254, count for Big5, leads 198..215 for GB, other pairs for both. Big5
		// needs a strict majority: the single pair B0 A1 counts for both and yields 2.
		for (int i = 0; i < size; i++) {
			int b1 = toUnsigned(input[i]);
			if (b1 >= 161 && i + 1 < size) {
				int b2 = toUnsigned(input[(i + 1)]);

				if ((b2 >= 64) && (b2 <= 126)) {
					big5SpecificChars++;
				} else {
					if ((b1 >= 164) && (b1 <= 175)) {
						big5SpecificChars++;
					} else {
						if ((b1 >= 198) && (b1 <= 215)) {
							gbkSpecificChars++;
						} else {
							if ((b1 >= 248) && (b1 <= 254)) {
								big5SpecificChars++;
							} else {
								big5SpecificChars++;
								gbkSpecificChars++;
							}
						}
					}
				}
				i++;
			}
		}

		if (big5SpecificChars > gbkSpecificChars)
			return 3;
		if ((big5SpecificChars == 0) && (gbkSpecificChars == 0)) {
			return 1;
		}

		return 2;
	}

	private static Vector splitChars(byte[] input, int size) {
		if ((input == null) || (input.length < size)) {
			return null;
		}

		Vector output = new Vector();

		int idx = 0;

		// idx numbers characters, not bytes; a lead byte at the very end stays a single character
		// with -1 as its second half.
		for (int i = 0; i < size; i++) {
			int b1 = toUnsigned(input[i]);
			if (b1 >= 161 && i + 1 < size) {
				int b2 = toUnsigned(input[(i + 1)]);

				output.addElement(new GbkChar(b1, b2, idx));
				idx++;
				i++;
			} else {
				output.addElement(new GbkChar(b1, -1, idx));
				idx++;
			}
		}

		return output;
	}

	/**
	 * Exchange sort by getCode in ascending order, quadratic in the number of characters.
	 */
	private static void sortByOffset(GbkChar[] gbkArray) {
		if (gbkArray == null) {
			return;
		}

		for (int i = 0; i < gbkArray.length; i++)
			for (int j = i + 1; j < gbkArray.length; j++)
				if (gbkArray[i].getCode() > gbkArray[j].getCode()) {
					GbkChar temp = gbkArray[i];
					gbkArray[i] = gbkArray[j];
					gbkArray[j] = temp;
				}
	}

	/**
	 * Opens the Big5 or GB table resource and skips its 2-byte header; encoding 1 opens nothing.
	 * Any other encoding or an exception here returns false with no symbols set.
	 */
	private boolean loadCharTable(GbkChar[] gbkArray, int encoding) {
		DataInputStream dis = null;
		InputStream is = null;
		try {
			Class cls = getClass();
			switch (encoding) {
			case 3:
				is = cls.getResourceAsStream("/big5Table.bin");
				dis = new DataInputStream(is);
				dis.skipBytes(2);
				break;
			case 2:
				is = cls.getResourceAsStream("/gbTable.bin");
				dis = new DataInputStream(is);
				dis.skipBytes(2);
				break;
			case 1:
				break;
			default:
				throw new Exception();
			}

		} catch (Exception e) {
			return false;
		}

		int skipped = 0;

		// Characters are sorted by table offset, so the table is read forward only
		for (int i = 0; i < gbkArray.length; i++) {
			gbkArray[i].computeOffset(encoding);
			// Characters with no table offset keep their first byte as the symbol.
			if (gbkArray[i].offset == -1) {
				gbkArray[i].symbol = ((char) gbkArray[i].hi);
				skipped++;
			} else {
				try {
					// True for the first entry with an offset when every earlier entry had none,
					// so the skip counts from just after the header.
					if (i == skipped) {
						dis.skipBytes(gbkArray[i].offset);
						gbkArray[i].symbol = swapBytes(dis.readChar());
					} else if (gbkArray[i].getCode() != gbkArray[(i - 1)]
							.getCode()) {
						// readChar consumed two bytes past the previous offset: offsets 10 then 20
						// skip 10, read to 12, then skip 20 - 10 - 2 = 8.
						dis.skipBytes(gbkArray[i].offset
								- gbkArray[(i - 1)].offset - 2);
						gbkArray[i].symbol = swapBytes(dis.readChar());
					} else if (gbkArray[i].getCode() == gbkArray[(i - 1)]
							.getCode()) {
						// Equal codes share a symbol, so the table is not reread.
						gbkArray[i].symbol = gbkArray[(i - 1)].symbol;
					}
				} catch (IOException e) {
					return false;
				}
			}
		}

		if (dis != null) {
			boolean closed = false;
			while (!closed) {
				try {
					dis.close();
				} catch (IOException e) {
					continue;
				}
				closed = true;
			}

			return true;
		}

		return true;
	}

	/**
	 * Sorts back by position to undo sortByOffset, then concatenates the symbols.
	 */
	private static String joinChars(GbkChar[] gbkArray) {
		if (gbkArray == null)
			return null;

		for (int i = 0; i < gbkArray.length; i++)
			for (int j = i + 1; j < gbkArray.length; j++)
				if (gbkArray[i].position > gbkArray[j].position) {
					GbkChar temp = gbkArray[i];
					gbkArray[i] = gbkArray[j];
					gbkArray[j] = temp;
				}
		String output = "";

		for (int i = 0; i < gbkArray.length; i++) {
			output += gbkArray[i].symbol;
		}
		return output;
	}

	/**
	 * Table entries are little-endian while readChar reads big-endian: 0x3412 becomes 0x1234.
	 */
	private static char swapBytes(char c) {
		return (char) (c << 8 | c >>> 8);
	}

	/**
	 * Fields left null by tag reading fall back: artist and album to Strings.unknown, title to the
	 * file name after the last slash.
	 */
	private void fillDefaults(String path) {
		if ((artist == null) || (artist == ""))
			artist = Strings.unknown;
		if ((title == null) || (title == ""))
			title = path.substring(path.lastIndexOf('/') + 1, path.length());
		if ((album == null) || (album == ""))
			album = Strings.unknown;
	}
}
